// Stand-in for the codec OCSP library: an unsigned OCSP request, encoded by Bouncy Castle's
// OCSPReqGenerator.
package codec.ocsp;

import codec.x509.GeneralName;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReqGenerator;

public class OCSPRequest {

    private final List<CertID> ids = new ArrayList<CertID>();
    private NonceExtension nonce;
    private GeneralName requestorName;

    public OCSPRequest() {
    }

    public void setNonce(NonceExtension nonce) {
        this.nonce = nonce;
    }

    public void setRequestorName(GeneralName name) {
        this.requestorName = name;
    }

    /** Asks for the status of {@code subject}, issued by {@code issuer}. */
    public void addRequest(X509Certificate subject, X509Certificate issuer) throws OCSPException {
        ids.add(CertID.of(subject, issuer));
    }

    /** The extnValue octets of the nonce extension sent (DER OCTET STRING of the nonce), null when none. */
    byte[] getNonceExtnValue() {
        if (nonce == null || nonce.getValue() == null) {
            return null;
        }
        return new DEROctetString(nonce.getValue()).getDEREncoded();
    }

    /** DER of the OCSPRequest. */
    byte[] getEncoded() throws OCSPException {
        if (ids.isEmpty()) {
            throw new OCSPException("requete OCSP sans certificat");
        }
        OCSPReqGenerator gen = new OCSPReqGenerator();
        for (CertID id : ids) {
            gen.addRequest(new CertificateID(id.toASN1()));
        }
        if (requestorName != null && requestorName.toBouncyCastle() != null) {
            gen.setRequestorName(requestorName.toBouncyCastle());
        }
        byte[] n = getNonceExtnValue();
        if (n != null) {
            Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
            Vector<X509Extension> values = new Vector<X509Extension>();
            oids.add(new DERObjectIdentifier(NonceExtension.OID));
            values.add(new X509Extension(false, new DEROctetString(n)));
            gen.setRequestExtensions(new X509Extensions(oids, values));
        }
        try {
            return gen.generate().getEncoded();
        } catch (IOException e) {
            throw new OCSPException("encodage de la requete OCSP impossible", e);
        } catch (org.bouncycastle.ocsp.OCSPException e) {
            throw new OCSPException("encodage de la requete OCSP impossible", e);
        }
    }
}
