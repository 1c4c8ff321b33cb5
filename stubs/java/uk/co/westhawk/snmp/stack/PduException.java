// Stand-in for the SNMP stack library's PDU error.
package uk.co.westhawk.snmp.stack;

/**
 * A PDU that cannot be built or encoded.
 */
public class PduException extends Exception {
    public PduException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
