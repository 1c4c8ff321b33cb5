/*
 * Turns a CRL stream, in DER or PEM form, into an X509LargeCRLObject. getCrl parses a
 * MemoryInputStream in place. Any other stream goes through generateCRL, which peeks at the first
 * byte. PEM text is unwrapped by readPEMCRL, base64-decoded and passed to readDERCRL, which copies
 * exactly one encoded CRL into an array using the size from the CRL's outer header. The static
 * block registers the Bouncy Castle provider when the class is first loaded.
 */
package svc.common.largecrl.asn1.x509;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CRL;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import svc.common.largecrl.asn1.ASN1Header;
import svc.common.largecrl.asn1.ASN1utils;
import svc.common.largecrl.io.MemoryInputStream;

public final class LoadX509LargeCRL {

	static {
		installBCProvider();
	}

	private LoadX509LargeCRL() {
	}

	/**
	 * Installe le provider BC (Bouncy Castle) s'il n'est pas déjà présent
	 */
	private static void installBCProvider() {
		// Checking by name first prevents a second provider instance from being added when BC is
		// already registered.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * create a CRL from the given input stream.
	 * 
	 * If the InputStream passed to us is a MemoryInputStream, the DER
	 * encoded CRL is read directly from it without being copied.
	 */
	public static CRL getCrl(
			InputStream in) throws IOException {
		InputStream inStr;

		// Peeking at the first byte needs mark and reset, so a stream without mark support is
		// wrapped in a buffer.
		if (!in.markSupported()) {
			inStr = new BufferedInputStream(in);
		} else {
			inStr = in;
		}

		CRL crl;

		if (in instanceof MemoryInputStream) {
			inStr.mark(10);
			// 0x30 is the DER SEQUENCE tag that opens an encoded CRL; any other first byte is
			// treated as PEM text, and reset puts that byte back for the parser.
			if (inStr.read() != 0x30) {
				inStr.reset();
				crl = readPEMCRL(inStr);
			} else {
				inStr.reset();
				crl = new X509LargeCRLObject((MemoryInputStream) inStr);
			}
		} else {
			crl = generateCRL(inStr);
		}
		return crl;
	}

	/**
	 * create a CRL from the given input stream.
	 */
	private static CRL generateCRL(InputStream in) throws IOException {
		InputStream inStr;

		if (!in.markSupported()) {
			inStr = new BufferedInputStream(in);
		} else {
			inStr = in;
		}

		try {
			inStr.mark(10);
			if (inStr.read() != 0x30) {
				inStr.reset();
				return readPEMCRL(inStr);
			} else {
				inStr.reset();
				return readDERCRL(inStr);
			}
		} catch (IOException e) {
			throw e;
		}
	}

	private static CRL readDERCRL(InputStream s) throws IOException {

		// The mark lets the header be read for its size and then rewound. getLengthStructure
		// counts the header and the content together: for example, the bytes 30 82 01 00 give a
		// 256-byte body plus 4 header bytes, so 260 bytes are copied.
		s.mark(10);
		ASN1Header header = ASN1utils.ReadASN1Header(s);
		s.reset();

		byte[] buffer = readBytes(s, header.getLengthStructure());

		return new X509LargeCRLObject(buffer);
	}

	private static byte[] readBytes(InputStream s, int length)
			throws IOException {
		// Capacity starts at no more than 8192 bytes and grows as data arrives, so a large
		// declared length does not allocate memory up front. A short read simply loops, and
		// reaching end of stream before the count is met throws EOFException.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = s.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException("unexpected end of stream");
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * open a CRL represented by a PEM encoding from the given input stream.
	 */
	private static CRL readPEMCRL(InputStream in) throws IOException {
		StringBuffer buf = new StringBuffer();
		String line;

		while ((line = readLine(in)) != null) {
			if (line.equals("-----BEGIN CRL-----") || line.equals("-----BEGIN X509 CRL-----")) {
				break;
			}
		}

		while ((line = readLine(in)) != null) {
			if (line.equals("-----END CRL-----") || line.equals("-----END X509 CRL-----")) {
				break;
			}
			buf.append(line);
		}

		// If no BEGIN marker was found, or nothing lay between the markers, the method returns
		// null instead of a CRL.
		if (buf.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(Base64
					.decode(buf.toString()));
			return readDERCRL(bIn);
		}
		return null;
	}

	private static void readFully(byte[] buffer, InputStream s)
			throws IOException {
		int lenToRead = buffer.length;

		if (lenToRead == 0)
			return;

		while (lenToRead > 0) {
			int bytesRead = s.read(buffer, buffer.length - lenToRead,
					lenToRead);
			if (bytesRead < 0)
				throw new EOFException("unexpected end of stream");
			lenToRead -= bytesRead;
		}
	}

	private static String readLine(InputStream sIn) throws IOException {
		StringBuffer l = new StringBuffer();
		int c;

		while (((c = sIn.read()) != '\n') && (c >= 0)) {
			if (c == '\r') {
				continue;
			}
			l.append((char) c);
		}
		if (c < 0) {
			return null;
		}

		return l.toString();
	}
}
