// Stand-in for the SNMP stack library's send-only SNMPv2c trap PDU, on SNMP4J.
package uk.co.westhawk.snmp.pdu;

import org.snmp4j.PDU;

import uk.co.westhawk.snmp.stack.PassiveSnmpContextv2c;
import uk.co.westhawk.snmp.stack.Pdu;

/**
 * An SNMPv2-Trap-PDU (RFC 3416) carrying the variable bindings as added.
 */
public class PassiveTrapPduv2 extends Pdu {
    public PassiveTrapPduv2(PassiveSnmpContextv2c context) {
        super(context, newTrap());
    }

    private static PDU newTrap() {
        PDU p = new PDU();
        p.setType(PDU.TRAP);
        return p;
    }
}
