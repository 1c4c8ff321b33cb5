// Stand-in for the codec OCSP library: a BasicOCSPResponse (RFC 6960 4.2.1), read through Bouncy
// Castle's BasicOCSPResp; sign() builds a new one around the same response data.
package codec.ocsp;

import java.io.IOException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.SingleResp;

public class BasicOCSPResponse {

    /** Signature algorithm names (upper case) to OIDs; RSA ones take NULL parameters. */
    private static final Map<String, String> SIG_OIDS = new HashMap<String, String>();
    static {
        SIG_OIDS.put("MD5WITHRSA", "1.2.840.113549.1.1.4");
        SIG_OIDS.put("SHA1WITHRSA", "1.2.840.113549.1.1.5");
        SIG_OIDS.put("SHA224WITHRSA", "1.2.840.113549.1.1.14");
        SIG_OIDS.put("SHA256WITHRSA", "1.2.840.113549.1.1.11");
        SIG_OIDS.put("SHA384WITHRSA", "1.2.840.113549.1.1.12");
        SIG_OIDS.put("SHA512WITHRSA", "1.2.840.113549.1.1.13");
        SIG_OIDS.put("SHA1WITHDSA", "1.2.840.10040.4.3");
        SIG_OIDS.put("SHA256WITHDSA", "2.16.840.1.101.3.4.3.2");
        SIG_OIDS.put("SHA1WITHECDSA", "1.2.840.10045.4.1");
        SIG_OIDS.put("SHA256WITHECDSA", "1.2.840.10045.4.3.2");
        SIG_OIDS.put("SHA384WITHECDSA", "1.2.840.10045.4.3.3");
        SIG_OIDS.put("SHA512WITHECDSA", "1.2.840.10045.4.3.4");
    }

    private org.bouncycastle.asn1.ocsp.BasicOCSPResponse asn1;
    private BasicOCSPResp resp;

    /** Reads the DER of a BasicOCSPResponse. */
    BasicOCSPResponse(byte[] der) throws OCSPException {
        try {
            set(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(ASN1Object.fromByteArray(der)));
        } catch (IOException e) {
            throw new OCSPException("BasicOCSPResponse illisible", e);
        } catch (IllegalArgumentException e) {
            throw new OCSPException("BasicOCSPResponse illisible", e);
        }
    }

    private void set(org.bouncycastle.asn1.ocsp.BasicOCSPResponse a) {
        asn1 = a;
        resp = new BasicOCSPResp(a);
    }

    BasicOCSPResp toBouncyCastle() {
        return resp;
    }

    /** The i-th SingleResponse, null past the last. */
    public SingleResponse getResponse(int i) {
        SingleResp[] all = resp.getResponses();
        if (i < 0 || i >= all.length) {
            return null;
        }
        return new SingleResponse(all[i]);
    }

    /** The answer for that CertID, null when none. */
    SingleResponse getResponse(CertID id) {
        for (SingleResp r : resp.getResponses()) {
            if (id.matches(new CertID(r.getCertID().toASN1Object()))) {
                return new SingleResponse(r);
            }
        }
        return null;
    }

    /** The nonce extension's extnValue octets, null when absent. */
    byte[] getNonceExtensionValue() {
        org.bouncycastle.asn1.x509.X509Extensions exts = asn1.getTbsResponseData().getResponseExtensions();
        if (exts == null) {
            return null;
        }
        org.bouncycastle.asn1.x509.X509Extension e = exts.getExtension(new DERObjectIdentifier(NonceExtension.OID));
        return e == null ? null : e.getValue().getOctets();
    }

    /** true when the signature verifies with the certificate's public key. */
    boolean verify(X509Certificate cert) throws OCSPException {
        try {
            return resp.verify(cert.getPublicKey(), null);
        } catch (org.bouncycastle.ocsp.OCSPException e) {
            throw new OCSPException("verification de la signature impossible: " + e.getMessage(), e);
        } catch (java.security.NoSuchProviderException e) {
            throw new OCSPException("verification de la signature impossible: " + e.getMessage(), e);
        }
    }

    /**
     * Signs the response data again with {@code signature} (initialised for signing), sets the
     * matching signature algorithm and embeds {@code certs} (none when null).
     */
    public void sign(Signature signature, X509Certificate[] certs) throws OCSPException, SignatureException {
        String oid = SIG_OIDS.get(signature.getAlgorithm().toUpperCase());
        if (oid == null) {
            throw new OCSPException("algorithme de signature non supporte: " + signature.getAlgorithm());
        }
        AlgorithmIdentifier algId = oid.startsWith("1.2.840.113549.")
                ? new AlgorithmIdentifier(new DERObjectIdentifier(oid), DERNull.INSTANCE)
                : new AlgorithmIdentifier(new DERObjectIdentifier(oid));
        try {
            signature.update(asn1.getTbsResponseData().getDEREncoded());
            byte[] sig = signature.sign();
            DERSequence certSeq = null;
            if (certs != null && certs.length > 0) {
                ASN1EncodableVector v = new ASN1EncodableVector();
                for (X509Certificate c : certs) {
                    v.add(ASN1Object.fromByteArray(c.getEncoded()));
                }
                certSeq = new DERSequence(v);
            }
            set(new org.bouncycastle.asn1.ocsp.BasicOCSPResponse(asn1.getTbsResponseData(), algId,
                    new DERBitString(sig), certSeq));
        } catch (IOException e) {
            throw new OCSPException("certificat illisible", e);
        } catch (CertificateEncodingException e) {
            throw new OCSPException("certificat illisible", e);
        }
    }
}
