// Stand-in for the SNMP stack library's OCTET STRING value, on SNMP4J.
package uk.co.westhawk.snmp.stack;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * An OCTET STRING holding the bytes of a text.
 */
public class AsnOctets extends AsnObject {
    private final String value;

    public AsnOctets(String s) {
        value = s;
    }

    Variable toVariable() {
        return new OctetString(value);
    }
}
