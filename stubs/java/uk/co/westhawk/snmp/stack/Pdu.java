// Stand-in for the SNMP stack library's PDU base class, on SNMP4J.
package uk.co.westhawk.snmp.stack;

import java.io.IOException;

import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * The variable bindings of one PDU, sent in the order they were added through its context.
 */
public abstract class Pdu {
    private final PassiveSnmpContext context;
    private final PDU pdu;

    protected Pdu(PassiveSnmpContext context, PDU pdu) {
        this.context = context;
        this.pdu = pdu;
    }

    /** The SNMP4J PDU being filled. */
    protected PDU pdu() {
        return pdu;
    }

    public void addOid(String oid, AsnObject value) {
        pdu.add(new VariableBinding(new OID(oid), value.toVariable()));
    }

    public void send() throws IOException, PduException {
        try {
            context.sendPdu(pdu);
        } catch (MessageException e) {
            // SNMP4J refused to encode the message (too big, wrong type for the version)
            throw new PduException("PDU impossible a envoyer : " + e.getMessage(), e);
        }
    }

    public String toString() {
        return context + " " + pdu;
    }
}
