// Stand-in for the codec OCSP library: an OCSPResponse, read and written by Bouncy Castle's
// OCSPResp / OCSPRespGenerator.
package codec.ocsp;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;

public class OCSPResponse {

    /** responseStatus successful (0); the others are 1 malformedRequest ... 6 unauthorized. */
    public static final int successful = 0;

    private final OCSPResp resp;
    private BasicOCSPResponse basic;

    /** Reads the DER of an OCSPResponse. */
    OCSPResponse(byte[] der) throws OCSPException {
        try {
            resp = new OCSPResp(der);
        } catch (IOException e) {
            throw new OCSPException("reponse OCSP illisible", e);
        } catch (RuntimeException e) {
            throw new OCSPException("reponse OCSP illisible", e);
        }
    }

    /** A successful response carrying {@code basic}. */
    public OCSPResponse(BasicOCSPResponse basic) throws OCSPException {
        try {
            resp = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic.toBouncyCastle());
        } catch (org.bouncycastle.ocsp.OCSPException e) {
            throw new OCSPException("reponse OCSP impossible a construire", e);
        }
        this.basic = basic;
    }

    public int getStatus() {
        return resp.getStatus();
    }

    /** The basic response of a successful response. */
    public BasicOCSPResponse getBasicOCSPResponse() throws OCSPException {
        if (basic == null) {
            if (resp.getStatus() != successful) {
                throw new OCSPException("reponse OCSP sans contenu, statut " + resp.getStatus());
            }
            try {
                Object o = resp.getResponseObject();
                if (!(o instanceof org.bouncycastle.ocsp.BasicOCSPResp)) {
                    throw new OCSPException("type de reponse OCSP non supporte");
                }
                basic = new BasicOCSPResponse(((org.bouncycastle.ocsp.BasicOCSPResp) o).getEncoded());
            } catch (IOException e) {
                throw new OCSPException("reponse OCSP illisible", e);
            } catch (org.bouncycastle.ocsp.OCSPException e) {
                throw new OCSPException("reponse OCSP illisible", e);
            }
        }
        return basic;
    }

    /** true when the basic response's signature verifies with the certificate's public key. */
    public boolean verify(X509Certificate cert) throws OCSPException {
        return getBasicOCSPResponse().verify(cert);
    }

}
