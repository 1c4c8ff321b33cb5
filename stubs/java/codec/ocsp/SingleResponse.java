// Stand-in for the codec OCSP library: the answer for one certificate (SingleResponse), read by
// Bouncy Castle's SingleResp.
package codec.ocsp;

import java.util.Date;

import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

public class SingleResponse {

    private final SingleResp resp;

    SingleResponse(SingleResp resp) {
        this.resp = resp;
    }

    public CertStatus getCertStatus() {
        Object s = resp.getCertStatus();
        if (s == null) {
            return new CertStatus(0, null, -1);
        }
        if (s instanceof RevokedStatus) {
            RevokedStatus r = (RevokedStatus) s;
            return new CertStatus(1, r.getRevocationTime(), r.hasRevocationReason() ? r.getRevocationReason() : -1);
        }
        if (s instanceof UnknownStatus) {
            return new CertStatus(2, null, -1);
        }
        throw new IllegalStateException("statut inconnu: " + s);
    }

    public CertID getID() {
        return new CertID(resp.getCertID().toASN1Object());
    }

    public Date getThisUpdate() {
        return resp.getThisUpdate();
    }

    /** null when the response gives none. */
    public Date getNextUpdate() {
        return resp.getNextUpdate();
    }
}
