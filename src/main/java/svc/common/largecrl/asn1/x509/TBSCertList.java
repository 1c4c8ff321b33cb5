/*
 * Parses the to-be-signed part of a CRL from a MemoryInputStream. Version, signature algorithm,
 * issuer and thisUpdate are decoded at construction, and nextUpdate and extensions are decoded
 * when present. The revoked-certificate list is kept as a sub-stream over the same buffer and
 * decoded only on demand. The object is its own Iterator: getIteratorOnRevokedCertificates calls
 * reInit on that sub-stream and returns this, so every iterator handed out shares one stream
 * position. Each call to next decodes one entry through the inner CRLEntry wrapper into an
 * X509CRLEntryObject.
 */
package svc.common.largecrl.asn1.x509;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

import svc.common.largecrl.asn1.ASN1Header;
import svc.common.largecrl.asn1.ASN1utils;
import svc.common.largecrl.io.MemoryInputStream;

public class TBSCertList implements Iterator {

	DERInteger version;
	AlgorithmIdentifier signature;
	X509Name issuer;
	Time thisUpdate;
	Time nextUpdate;
	MemoryInputStream revokedCertificates;
	X509Extensions crlExtensions;
	MemoryInputStream derStream;
	boolean crlEmpty;

	public TBSCertList(
			MemoryInputStream derStream) throws IOException {
		this.derStream = derStream;
		revokedCertificates = null;

		// check the validity of the signature structure
		ASN1Header header = ASN1utils.ReadASN1Header(derStream);
		if (header.getTag() != 0x30)
			throw new IOException("pas de sequence ASN1 pour TBSCertList ?");

		// test si on a la version, si oui on lit les autres champs
		DEREncodable currentObject;
		currentObject = ASN1utils.readAndBuildObject(derStream);
		// The version field is optional in the encoding. When the first element is not an INTEGER,
		// that element is already the signature algorithm, and v1, stored as 0, is assumed.
		if (currentObject instanceof DERInteger) {
			version = (DERInteger) currentObject;
			currentObject = ASN1utils.readAndBuildObject(derStream);
		} else {
			version = new DERInteger(0);
		}

		signature = AlgorithmIdentifier.getInstance(currentObject);
		issuer = X509Name.getInstance(ASN1utils.readAndBuildObject(derStream));
		thisUpdate = Time.getInstance(ASN1utils.readAndBuildObject(derStream));

		int nextTag = 0;

		// Every field after thisUpdate is optional, so each one is detected by peeking at its tag
		// without consuming it; a tag of 48 (0x30) marks the revoked-list SEQUENCE.
		if (derStream.available() > 0) {

			nextTag = ASN1utils.readTagAndReset(derStream);

			// nextUpdate optionnel (UTCTime ou GeneralizedTime)
			if (nextTag == 23 || nextTag == 24) {
				nextUpdate = Time.getInstance(ASN1utils
						.readAndBuildObject(derStream));
				nextTag = ASN1utils.readTagAndReset(derStream);
			}

			// la liste des certificats révoqués est gardée sous forme de flux
			if (nextTag == 48) {

				// The position is taken before the header, so the sub-stream spans the tag, length
				// and contents; skip then moves the main stream past the contents to the
				// extensions.
				int lastPosition = derStream.getPosition();
				header = ASN1utils.ReadASN1Header(derStream);
				revokedCertificates = new MemoryInputStream(derStream
						.getBuffer(), lastPosition, header
						.getLengthStructure());
				derStream.skip(header.getLength());
			}
		}

		if (derStream.available() > 0) {
			// 0xa0 is the context-specific [0] tag that wraps crlExtensions.
			if (ASN1utils.readTagAndReset(derStream) == 0xa0) {
				crlExtensions = X509Extensions.getInstance(ASN1utils
						.readAndBuildObject(derStream));
			}
		}

		// Runs the iterator setup once, which also leaves the sub-stream past the list header.
		crlEmpty = !getIteratorOnRevokedCertificates().hasNext();
	}

	public int getVersion() {
		// Returns the X.509 version number, which is one more than the encoded value: an encoded 1
		// gives 2.
		return version.getValue().intValue() + 1;
	}

	public DERInteger getVersionNumber() {
		return version;
	}

	public AlgorithmIdentifier getSignature() {
		return signature;
	}

	public X509Name getIssuer() {
		return issuer;
	}

	public Time getThisUpdate() {
		return thisUpdate;
	}

	public Time getNextUpdate() {
		return nextUpdate;
	}

	public byte[] getEncoded() {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	public MemoryInputStream getDerStream() {
		return derStream;
	}

	public Set getRevokedCertificates() {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	public X509Extensions getExtensions() {
		return crlExtensions;
	}

	public boolean isCrlEmpty() {
		return crlEmpty;
	}

	// ////////////////////////////////////////////////////////////////
	// /// iterateur sur les certificats révoqués

	public Iterator getIteratorOnRevokedCertificates() {
		if (revokedCertificates == null) {
			return this;
		}

		revokedCertificates.reInit();

		try {
			// Consumes the SEQUENCE tag byte and then its length, so that the next read starts on
			// the first entry. If this header cannot be read, the method returns null rather than
			// an iterator.
			revokedCertificates.read();

			// on lit le champ longueur de la séquence "revokedCertificates"
			ASN1utils.readASN1Length(revokedCertificates);

		} catch (IOException e) {
			return null;
		}
		return this;
	}

	// ************** definition des méthodes de l'iterateur sur la liste ****/
	//
	public void remove() {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	public boolean hasNext() {

		if (revokedCertificates != null) {
			// Entries run to the end of the sub-stream, so any remaining bytes mean there is
			// another entry.
			if (revokedCertificates.available() > 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public Object next() {
		X509CRLEntryObject entry = null;
		try {
			if (revokedCertificates != null
					&& revokedCertificates.available() > 0) {
				DEREncodable entryObject = ASN1utils
						.readAndBuildObject(revokedCertificates);
				CRLEntry crlEntry = new CRLEntry((ASN1Sequence) entryObject);
				entry = new X509CRLEntryObject(crlEntry);
			}
		} catch (IOException e) {
			entry = null;
		}
		return entry;
	}

	// ///////// CRLEntry Classe //////////////////////////
	public class CRLEntry implements DEREncodable {
		ASN1Sequence seq;

		DERInteger userCertificate;
		Time revocationDate;
		X509Extensions crlEntryExtensions;

		public CRLEntry(ASN1Sequence seq) {
			this.seq = seq;
			// Element 0 is the serial number and element 1 is the revocation date; extensions are
			// read only when the sequence has exactly three elements.
			userCertificate = (DERInteger) seq.getObjectAt(0);
			revocationDate = Time.getInstance(seq.getObjectAt(1));
			if (seq.size() == 3) {
				crlEntryExtensions = X509Extensions.getInstance(seq
						.getObjectAt(2));
			}
		}

		public DERInteger getUserCertificate() {
			return userCertificate;
		}

		/**
		 * return the revocation date of the certificate
		 */
		public Time getRevocationDate() {
			return revocationDate;
		}

		public X509Extensions getExtensions() {
			return crlEntryExtensions;
		}

		/**
		 * @see org.bouncycastle.asn1.DEREncodable#getDERObject()
		 */
		public DERObject getDERObject() {
			// Returns the sequence the entry was built from, not a re-encoding of it.
			return seq;
		}
	}

}
