// Stand-in for the SNMP stack library's ASN.1 value base class, on SNMP4J.
package uk.co.westhawk.snmp.stack;

import org.snmp4j.smi.Variable;

/**
 * A value sent in a variable binding.
 */
public abstract class AsnObject {
    /** The same value as SNMP4J encodes it. */
    abstract Variable toVariable();
}
