/*
 * Adapts one revoked-certificate entry decoded by TBSCertList to the JDK X509CRLEntry API, and
 * passes serial number, revocation date and encoding through to the wrapped entry. Its two static
 * helpers map BouncyCastle X509Extensions to the JDK's conventions: an extension value comes back
 * as its DER OCTET STRING, and the extension OIDs come back as string sets split by criticality.
 * Both helpers return null when there are no extensions. X509LargeCRLObject reuses the same
 * helpers for the CRL's own extensions.
 */
package svc.common.largecrl.asn1.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Entree de CRL lue par l'iterateur de TBSCertList.
 */
public class X509CRLEntryObject extends X509CRLEntry {

	/**
	 * The decoded entry that every getter reads on each call; nothing is cached here.
	 */
	private final TBSCertList.CRLEntry entry;

	public X509CRLEntryObject(TBSCertList.CRLEntry entry) {
		this.entry = entry;
	}

	public BigInteger getSerialNumber() {
		// The serial comes from the value of the entry's userCertificate INTEGER.
		return entry.getUserCertificate().getValue();
	}

	public Date getRevocationDate() {
		return entry.getRevocationDate().getDate();
	}

	public boolean hasExtensions() {
		// Only tests whether the extensions field is present.
		return entry.getExtensions() != null;
	}

	/**
	 * @return l'OCTET STRING DER qui contient la valeur de l'extension (comme le JDK), null si absente
	 */
	public byte[] getExtensionValue(String oid) {
		return extensionValue(entry.getExtensions(), oid);
	}

	public Set getCriticalExtensionOIDs() {
		return extensionOIDs(entry.getExtensions(), true);
	}

	public Set getNonCriticalExtensionOIDs() {
		return extensionOIDs(entry.getExtensions(), false);
	}

	public boolean hasUnsupportedCriticalExtension() {
		throw new RuntimeException("Not implemented for X509LargeCRLObject");
	}

	public byte[] getEncoded() throws CRLException {
		try {
			// Encodes the wrapped entry's ASN.1 object; an IOException becomes a CRLException
			// carrying its text.
			return entry.getDERObject().getEncoded();
		} catch (IOException e) {
			throw new CRLException(e.toString());
		}
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The serial is printed in hexadecimal, so serial 255 prints as ff.
		buf.append("SerialNumber: ").append(getSerialNumber().toString(16));
		buf.append("  On: ").append(getRevocationDate());
		Set crit = getCriticalExtensionOIDs();
		Set nonCrit = getNonCriticalExtensionOIDs();
		// Both sets are null when the entry has no extensions, so then neither label is printed.
		if (crit != null) {
			buf.append("  critical extensions: ").append(crit);
		}
		if (nonCrit != null) {
			buf.append("  non-critical extensions: ").append(nonCrit);
		}
		return buf.toString();
	}

	static byte[] extensionValue(X509Extensions exts, String oid) {
		if (exts == null) {
			return null;
		}
		X509Extension ext = exts.getExtension(new DERObjectIdentifier(oid));
		if (ext == null) {
			return null;
		}
		try {
			// getValue is the extnValue OCTET STRING, and encoding it keeps its tag and length
			// bytes, which is what the JDK's getExtensionValue returns.
			return ext.getValue().getEncoded();
		} catch (IOException e) {
			// An encoding error becomes an unchecked exception because getExtensionValue declares
			// no checked one.
			throw new IllegalStateException("extension " + oid + ": " + e);
		}
	}

	/** les OID des extensions critiques (ou non), null sans extensions, comme le JDK */
	static Set extensionOIDs(X509Extensions exts, boolean critical) {
		if (exts == null) {
			return null;
		}
		// A new set is built on each call, so callers may modify it freely.
		Set set = new HashSet();
		for (Enumeration e = exts.oids(); e.hasMoreElements();) {
			DERObjectIdentifier oid = (DERObjectIdentifier) e.nextElement();
			// Each OID goes into exactly one of the two sets, according to its critical flag.
			if (exts.getExtension(oid).isCritical() == critical) {
				set.add(oid.getId());
			}
		}
		return set;
	}
}
