// Stand-in for the SNMP stack library's send-only SNMPv1 trap PDU, on SNMP4J.
package uk.co.westhawk.snmp.pdu;

import org.snmp4j.PDUv1;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;

import uk.co.westhawk.snmp.stack.PassiveSnmpContext;
import uk.co.westhawk.snmp.stack.Pdu;

/**
 * An SNMPv1 Trap-PDU (RFC 1157): enterprise, agent address, generic trap enterpriseSpecific(6),
 * specific trap, time stamp, variable bindings.
 */
public class PassiveTrapPduv1 extends Pdu {
    public PassiveTrapPduv1(PassiveSnmpContext context) {
        super(context, newTrap());
    }

    private static PDUv1 newTrap() {
        PDUv1 p = new PDUv1();
        p.setType(PDUv1.V1TRAP);
        p.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        return p;
    }

    private PDUv1 trap() {
        return (PDUv1) pdu();
    }

    /** Agent address; null leaves 0.0.0.0. */
    public void setIpAddress(byte[] ip) {
        if (ip != null)
            trap().setAgentAddress(new IpAddress(ip));
    }

    public void setEnterprise(String oid) {
        trap().setEnterprise(new OID(oid));
    }

    public void setSpecificTrap(int specific) {
        trap().setSpecificTrap(specific);
    }

    /** sysUpTime of the agent, in hundredths of a second. */
    public void setTimeTicks(long ticks) {
        trap().setTimestamp(ticks);
    }
}
