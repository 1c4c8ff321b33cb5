/*
 * Presents a CRL held in a byte array as a JDK X509CRL without decoding its revoked entries up
 * front. CertificateList parses the structure, and this class records where the whole CRL and its
 * tbsCertList lie in the shared array. getEncoded and getTBSCertList copy those ranges. verify
 * feeds the tbsCertList bytes straight from the array to a Signature, so the signed bytes are
 * exactly the ones received. Algorithm names are resolved through the aliases of the installed
 * providers, extension queries go through X509CRLEntryObject's static helpers, and revoked entries
 * are read one at a time through the iterator.
 */
package svc.common.largecrl.asn1.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Extensions;

import svc.common.largecrl.asn1.ASN1Header;
import svc.common.largecrl.asn1.ASN1utils;
import svc.common.largecrl.io.MemoryInputStream;

/**
 * CRL X.509 lue en place dans un tableau d'octets au travers de CertificateList: les entrees
 * revoquees ne sont decodees qu'une a une par getIteratorOnRevokedCertificates().
 */
public class X509LargeCRLObject extends X509CRL {

	/** extensions de CRL critiques que le projet sait traiter */
	private static final Set SUPPORTED_CRITICAL = new java.util.HashSet(Arrays.asList(new String[] {
			"2.5.29.18", "2.5.29.20", "2.5.29.27", "2.5.29.28", "2.5.29.35", "2.5.29.46" }));

	private final CertificateList certificateList;
	/**
	 * The stream's whole backing array, shared rather than copied; start and tbsStart are absolute
	 * offsets into it, so the array must stay unchanged while this object is in use.
	 */
	private final byte[] buffer;
	private final int start;
	private final int length;
	/**
	 * tbsStart is where the tbsCertList tag begins, because it is taken before that header is
	 * read; tbsLength is the length that header reports through getLengthStructure.
	 */
	private final int tbsStart;
	private final int tbsLength;

	/**
	 * Lit la CRL a la position courante du flux; le flux est laisse apres la CRL.
	 */
	public X509LargeCRLObject(MemoryInputStream s) throws IOException {
		// start is taken before CertificateList consumes the stream and length after it, so the
		// span covers exactly the bytes it read. Example: a stream at position 100 and left at
		// 1100 gives a length of 1000.
		buffer = s.getBuffer();
		start = s.getPosition();
		certificateList = new CertificateList(s);
		length = s.getPosition() - start;

		// A second view over the same span re-reads the headers without moving the caller's
		// stream, which stays positioned after the CRL.
		MemoryInputStream der = new MemoryInputStream(buffer, start, length);
		// Reading the outer CertificateList header leaves the view on the first byte of
		// tbsCertList.
		ASN1utils.ReadASN1Header(der);
		tbsStart = der.getPosition();
		ASN1Header tbsHeader = ASN1utils.ReadASN1Header(der);
		tbsLength = tbsHeader.getLengthStructure();
	}

	public X509LargeCRLObject(byte[] der) throws IOException {
		// Reads from offset 0 of der; any bytes after the first CRL are ignored.
		this(new MemoryInputStream(der));
	}

	public CertificateList getCertificateList() {
		return certificateList;
	}

	public boolean isCrlEmpty() {
		return certificateList.getTBSCertList().isCrlEmpty();
	}

	/**
	 * Iterateur (curseur unique, remis au debut a chaque appel) sur les X509CRLEntryObject.
	 */
	public Iterator getIteratorOnRevokedCertificates() {
		return certificateList.getIteratorOnRevokedCertificates();
	}

	public byte[] getEncoded() throws CRLException {
		// Returns a copy, so callers cannot alter the shared buffer through it.
		return Arrays.copyOfRange(buffer, start, start + length);
	}

	public byte[] getTBSCertList() throws CRLException {
		return Arrays.copyOfRange(buffer, tbsStart, tbsStart + tbsLength);
	}

	public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		// Uses the first provider that offers the name returned by getSigAlgName.
		verify(Signature.getInstance(getSigAlgName()), key);
	}

	public void verify(PublicKey key, String sigProvider) throws CRLException,
			NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException,
			SignatureException {
		// A null provider name falls back to the default provider lookup.
		Signature sig = (sigProvider == null) ? Signature.getInstance(getSigAlgName())
				: Signature.getInstance(getSigAlgName(), sigProvider);
		verify(sig, key);
	}

	private void verify(Signature sig, PublicKey key) throws InvalidKeyException,
			SignatureException {
		sig.initVerify(key);
		// The signature covers the tbsCertList encoding exactly as it sits in the buffer, fed in
		// place without copying.
		sig.update(buffer, tbsStart, tbsLength);
		// A mismatch is reported by an exception, not a return value, as X509CRL.verify requires.
		if (!sig.verify(getSignature())) {
			throw new SignatureException("Signature does not match.");
		}
	}

	public int getVersion() {
		return certificateList.getVersion();
	}

	public Principal getIssuerDN() {
		return getIssuerX500Principal();
	}

	public X500Principal getIssuerX500Principal() {
		// Built from the issuer's DER encoding, so the principal keeps the exact name bytes.
		return new X500Principal(certificateList.getIssuer().getDEREncoded());
	}

	public Date getThisUpdate() {
		return certificateList.getThisUpdate().getDate();
	}

	public Date getNextUpdate() {
		// nextUpdate is optional in a CRL, so this getter may return null.
		return (certificateList.getNextUpdate() == null) ? null : certificateList
				.getNextUpdate().getDate();
	}

	public String getSigAlgOID() {
		return certificateList.getSignatureAlgorithm().getObjectId().getId();
	}

	/**
	 * Nom de l'algorithme selon les alias "Alg.Alias.Signature.<oid>" des providers installes
	 * (dans leur ordre, donc le nom du JDK s'il le connait), l'OID a defaut.
	 */
	public String getSigAlgName() {
		// Example: if some provider lists Alg.Alias.Signature.<oid>, that alias is returned; if
		// none lists it, the dotted OID itself comes back, and verify then passes that string to
		// Signature.getInstance.
		String oid = getSigAlgOID();
		Provider[] providers = Security.getProviders();
		for (int i = 0; i < providers.length; i++) {
			String name = providers[i].getProperty("Alg.Alias.Signature." + oid);
			if (name != null) {
				return name;
			}
		}
		return oid;
	}

	public byte[] getSignature() {
		// Returns the bytes of the signature BIT STRING.
		return certificateList.getSignature().getBytes();
	}

	/**
	 * @return l'OCTET STRING DER qui contient la valeur de l'extension (comme le JDK), null si absente
	 */
	public byte[] getExtensionValue(String oid) {
		// The same helpers used for entries, applied to the tbsCertList's CRL extensions.
		return X509CRLEntryObject.extensionValue(crlExtensions(), oid);
	}

	public Set getCriticalExtensionOIDs() {
		return X509CRLEntryObject.extensionOIDs(crlExtensions(), true);
	}

	public Set getNonCriticalExtensionOIDs() {
		return X509CRLEntryObject.extensionOIDs(crlExtensions(), false);
	}

	public boolean hasUnsupportedCriticalExtension() {
		Set critical = getCriticalExtensionOIDs();
		if (critical == null) {
			return false;
		}
		critical.removeAll(SUPPORTED_CRITICAL);
		return !critical.isEmpty();
	}

	private X509Extensions crlExtensions() {
		return certificateList.getTBSCertList().getExtensions();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("X.509 CRL v").append(getVersion()).append('\n');
		buf.append("Signature Algorithm: ").append(getSigAlgName()).append(", OID=")
				.append(getSigAlgOID()).append('\n');
		buf.append("Issuer: ").append(getIssuerX500Principal()).append('\n');
		buf.append("This Update: ").append(getThisUpdate()).append('\n');
		buf.append("Next Update: ").append(getNextUpdate()).append('\n');
		// Only reports whether entries exist, so printing never walks a large list of entries.
		buf.append("Revoked Certificates: ").append(isCrlEmpty() ? "none" : "present").append('\n');
		if (crlExtensions() != null) {
			buf.append("CRL Extensions: critical ").append(getCriticalExtensionOIDs())
					.append(", non-critical ").append(getNonCriticalExtensionOIDs()).append('\n');
		}
		return buf.toString();
	}

	public Set getRevokedCertificates() {
		return certificateList.getRevokedCertificates();
	}

	public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	public boolean isRevoked(Certificate cert) {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	public byte[] getSigAlgParams() {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}
}
