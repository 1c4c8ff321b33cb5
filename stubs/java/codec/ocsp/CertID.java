// Stand-in for the codec OCSP library: the CertID of an OCSP request or response, with the issuer
// name and key hashes as OCSP (RFC 6960 4.1.1) defines them. Encoded with Bouncy Castle.
package codec.ocsp;

import codec.asn1.ASN1Exception;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class CertID {

    private static final String OID_SHA1 = "1.3.14.3.2.26";
    private static final String OID_MD5 = "1.2.840.113549.2.5";
    private static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";

    private final org.bouncycastle.asn1.ocsp.CertID id;

    CertID(org.bouncycastle.asn1.ocsp.CertID id) {
        this.id = id;
    }

    /** The SHA-1 CertID of {@code subject} issued by {@code issuer}. */
    static CertID of(X509Certificate subject, X509Certificate issuer) throws OCSPException {
        try {
            byte[] name = digestName(issuer.getSubjectX500Principal(), "SHA1");
            byte[] key = digestPK(issuer.getPublicKey(), "SHA1");
            return new CertID(new org.bouncycastle.asn1.ocsp.CertID(
                    new AlgorithmIdentifier(new DERObjectIdentifier(OID_SHA1), DERNull.INSTANCE),
                    new DEROctetString(name), new DEROctetString(key), new DERInteger(subject.getSerialNumber())));
        } catch (Exception e) {
            throw new OCSPException("CertID impossible a calculer: " + e.getMessage(), e);
        }
    }

    org.bouncycastle.asn1.ocsp.CertID toASN1() {
        return id;
    }

    /** Same hash algorithm, issuer hashes and serial number. */
    boolean matches(CertID other) {
        return id.getHashAlgorithm().getObjectId().equals(other.id.getHashAlgorithm().getObjectId())
                && Arrays.equals(getIssuerNameHash(), other.getIssuerNameHash())
                && Arrays.equals(getIssuerKeyHash(), other.getIssuerKeyHash())
                && getSubjectSerialNumber().equals(other.getSubjectSerialNumber());
    }

    public BigInteger getSubjectSerialNumber() {
        return id.getSerialNumber().getValue();
    }

    public byte[] getIssuerNameHash() {
        return id.getIssuerNameHash().getOctets();
    }

    public byte[] getIssuerKeyHash() {
        return id.getIssuerKeyHash().getOctets();
    }

    /** The hash algorithm's name ("SHA1", "MD5", "SHA256"), or its OID when unknown. */
    public String getHashAlgorithm() {
        String oid = id.getHashAlgorithm().getObjectId().getId();
        if (OID_SHA1.equals(oid)) {
            return "SHA1";
        }
        if (OID_MD5.equals(oid)) {
            return "MD5";
        }
        if (OID_SHA256.equals(oid)) {
            return "SHA256";
        }
        return oid;
    }

    /** Hash of the DER encoding of the name. */
    public static byte[] digestName(X500Principal name, String algo)
            throws NoSuchAlgorithmException, IOException, ASN1Exception {
        return MessageDigest.getInstance(algo).digest(name.getEncoded());
    }

    /** Hash of the value of the BIT STRING subjectPublicKey of the key's SubjectPublicKeyInfo. */
    public static byte[] digestPK(PublicKey key, String algo)
            throws NoSuchAlgorithmException, IOException, ASN1Exception {
        SubjectPublicKeyInfo spki;
        try {
            spki = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded()));
        } catch (IllegalArgumentException e) {
            throw new ASN1Exception("SubjectPublicKeyInfo invalide", e);
        }
        return MessageDigest.getInstance(algo).digest(spki.getPublicKeyData().getBytes());
    }
}
