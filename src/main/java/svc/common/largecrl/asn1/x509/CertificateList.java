package svc.common.largecrl.asn1.x509;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509Name;

import svc.common.largecrl.asn1.ASN1Header;
import svc.common.largecrl.asn1.ASN1utils;
import svc.common.largecrl.io.MemoryInputStream;

/**
 * CRL read in place from a memory buffer. The TBS part is parsed over a view of the same buffer;
 * the signature fields are decoded from the outer stream.
 */
public class CertificateList {

	TBSCertList tbsCertList;
	AlgorithmIdentifier sigAlgId;
	DERBitString sig;

	public CertificateList(MemoryInputStream s) throws IOException {

		// Consumes the outer SEQUENCE header, leaving the stream on the TBSCertList.
		ASN1Header header = ASN1utils.ReadASN1Header(s);
		if (header.getTag() != 0x30)
			throw new IOException(
					"pas de sequence ASN1 pour CertificateList ?");
		// construit la partie TBS du flux

		int lastPosition = s.getPosition();
		header = ASN1utils.ReadASN1Header(s);
		tbsCertList = new TBSCertList(new MemoryInputStream(s.getBuffer(),
				lastPosition, header.getLengthStructure()));

		// Building the view does not move s, so the TBS content is skipped here to reach
		// signatureAlgorithm.
		s.skip(header.getLength());

		// construit la partie sigAlgId du flux
		sigAlgId = AlgorithmIdentifier.getInstance(ASN1utils
				.readAndBuildObject(s));

		// construit la partie sig du flux
		sig = (DERBitString) ASN1utils.readAndBuildObject(s);
	}

	public TBSCertList getTBSCertList() {
		return tbsCertList;
	}

	/**
	 * Entries are only reachable through the iterator; this always throws.
	 */
	public Set getRevokedCertificates() {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	/**
	 * The iterator is the TBSCertList itself, so every caller shares one cursor.
	 */
	public Iterator getIteratorOnRevokedCertificates() {
		return tbsCertList.getIteratorOnRevokedCertificates();
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return sigAlgId;
	}

	public DERBitString getSignature() {
		return sig;
	}

	/**
	 * gets the version of this CRL.
	 * 
	 * @return the version integer.
	 */
	public int getVersion() {
		return tbsCertList.getVersion();
	}
	
	/**
	 * 
	 * gets the issuer.
	 * 
	 * @return the issuer name.
	 */
	public X509Name getIssuer() {
		return tbsCertList.getIssuer();
	}
	
	/**
	 * gets this update time.
	 * 
	 * @return update time.
	 */
	public Time getThisUpdate() {
		return tbsCertList.getThisUpdate();
	}

	/**
	 * gets next update time.
	 * 
	 * @return update time.
	 */
	public Time getNextUpdate() {
		return tbsCertList.getNextUpdate();
	}
	
	
	
}
