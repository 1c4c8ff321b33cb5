// Stand-in for the SNMP stack library's OBJECT IDENTIFIER value, on SNMP4J.
package uk.co.westhawk.snmp.stack;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * An OBJECT IDENTIFIER given in dotted form.
 */
public class AsnObjectId extends AsnObject {
    private final String value;

    public AsnObjectId(String oid) {
        value = oid;
    }

    Variable toVariable() {
        return new OID(value);
    }
}
