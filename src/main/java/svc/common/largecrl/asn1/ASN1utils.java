package svc.common.largecrl.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodable;

public class ASN1utils {

	/**
	 * Les méthodes sont statiques et ne conserve donc aucune donnée. Le
	 * constructeur est donc protected afin d'éviter que le compilateur ne
	 * génère le constructeur par défaut (public)
	 */
	protected ASN1utils() {
	}

	/**
	 * lit l'index suivant dans le flux et effectue un reset du stream
	 * 
	 * @param s
	 * @return int
	 */
	public static int readTagAndReset(InputStream s) throws IOException {
		// Requires a stream with mark support, or reset fails. At end of stream it returns -1
		// without throwing.
		s.mark(2);
		int tag = s.read();
		s.reset();
		return tag;
	}

	/**
	 * lit le header ASN1
	 * 
	 * @param s
	 * @return ASN1Header
	 * @throws IOException
	 */
	public static ASN1Header ReadASN1Header(InputStream s) throws IOException {
		int length = 0;
		int nbReadBytes = 0;

		// Only one tag byte is read, so the returned tag is that byte.
		int tag = s.read();
		if (tag < 0) {
			throw new IOException("EOF found when tag expected");
		}
		nbReadBytes++;

		int l = s.read();
		nbReadBytes++;
		if (l < 0) {
			throw new IOException("EOF found when length expected");
		}
		if (l == 0x80) {
			throw new IOException("indefinite-length encoding");
		}
		// Long form: the low seven bits give how many length bytes follow, at most four. For 82 01
		// 00 the length is 256.
		if (l > 127) {
			int size = l & 0x7f;
			if (size > 4) {
				throw new IOException("DER length more than 4 bytes: " + size);
			}

			l = 0;
			for (int i = 0; i < size; i++) {
				int next = s.read();
				nbReadBytes++;
				if (next < 0) {
					throw new IOException("EOF found reading length");
				}
				l = (l << 8) + next;
			}
			// Four length bytes with the top bit set shift past the int range and come out
			// negative.
			if (l < 0) {
				throw new IOException("corrupted stream - negative length found");
			}
			length = l;
		} else {
			length = l;
		}
		// Keeps length + nbReadBytes, used as lengthStructure, from overflowing int.
		if (length > Integer.MAX_VALUE - nbReadBytes) {
			throw new IOException("corrupted stream - length too large");
		}
		return new ASN1Header(tag, length, length + nbReadBytes);
	}

	/**
	 * lit l'objet ASN.1 à la position courante dans le flux et le renvoie
	 * 
	 * @param s
	 * @return DEREncodable
	 * @throws IOException
	 */
	public static DEREncodable readAndBuildObject(InputStream s)
			throws IOException {
		// Decodes one complete element, leaving the caller's stream after it.
		ASN1InputStream seqStream = new ASN1InputStream(s);
		return seqStream.readObject();

	}

	/**
	 * Lit le champ longueur ASN.1 à la position courante dans le flux
	 * 
	 * @param s
	 * @return int
	 * @throws IOException
	 */
	public static int readASN1Length(InputStream s) throws IOException {

		// Same length rules as ReadASN1Header, but with no tag byte and no overflow check on the
		// total size.
		int l = s.read();
		if (l < 0) {
			throw new IOException("EOF found when length expected");
		}

		int length;

		if (l == 0x80) {
			throw new IOException("indefinite-length encoding");
		}
		if (l > 127) {
			int size = l & 0x7f;
			if (size > 4) {
				throw new IOException("DER length more than 4 bytes: " + size);
			}

			l = 0;
			for (int i = 0; i < size; i++) {
				int next = s.read();
				if (next < 0) {
					throw new IOException("EOF found reading length");
				}
				l = (l << 8) + next;
			}
			if (l < 0) {
				throw new IOException("corrupted stream - negative length found");
			}
			length = l;
		} else {
			length = l;
		}
		return length;
	}
}
