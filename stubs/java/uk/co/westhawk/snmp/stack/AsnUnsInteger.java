// Stand-in for the SNMP stack library's unsigned integer value (Gauge32), on SNMP4J.
package uk.co.westhawk.snmp.stack;

import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Variable;

/**
 * An unsigned 32-bit integer (application tag 2, Gauge32 / Unsigned32).
 */
public class AsnUnsInteger extends AsnObject {
    private final long value;

    public AsnUnsInteger(int v) {
        value = v;
    }

    Variable toVariable() {
        return new Gauge32(value);
    }
}
