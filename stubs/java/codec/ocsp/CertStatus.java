// Stand-in for the codec OCSP library: the status of one certificate in an OCSP response.
package codec.ocsp;

import java.util.Date;

public class CertStatus {

    private static final String[] REASONS = {"unspecified", "keyCompromise", "cACompromise",
        "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", null,
        "removeFromCRL", "privilegeWithdrawn", "aACompromise"};

    private final int status;
    private final Date revocationTime;
    private final int reason;

    /** @param status 0 good, 1 revoked, 2 unknown; @param reason -1 when absent */
    CertStatus(int status, Date revocationTime, int reason) {
        this.status = status;
        this.revocationTime = revocationTime;
        this.reason = reason;
    }

    /** 0 good, 1 revoked, 2 unknown. */
    public int getStatus() {
        return status;
    }

    /** Revocation time, null unless revoked. */
    public Date getRevocationTime() {
        return revocationTime;
    }

    /** CRLReason code, -1 when the response gives none. */
    public int getRevocationReason() {
        return reason;
    }

    /** CRLReason name (RFC 5280), null when the response gives none. */
    public String getRevocationReasonString() {
        if (reason < 0) {
            return null;
        }
        if (reason >= REASONS.length || REASONS[reason] == null) {
            return String.valueOf(reason);
        }
        return REASONS[reason];
    }
}
