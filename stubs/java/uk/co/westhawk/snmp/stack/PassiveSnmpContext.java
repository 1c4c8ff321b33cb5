// Stand-in for the SNMP stack library's SNMPv1 send-only context, on SNMP4J (UDP).
package uk.co.westhawk.snmp.stack;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends PDUs to one manager (host, port) with a community; nothing is awaited back.
 * Only the "Standard" socket type (UDP) is served.
 */
public class PassiveSnmpContext {
    private final UdpAddress address;
    private final Snmp snmp;
    private String community = "public";

    public PassiveSnmpContext(String host, int port, String socketType) throws IOException {
        if (!"Standard".equals(socketType))
            throw new IOException("type de socket non pris en charge : " + socketType);
        address = new UdpAddress(InetAddress.getByName(host), port);
        snmp = new Snmp(new DefaultUdpTransportMapping());
    }

    /** SNMP version of the messages this context sends. */
    int getVersion() {
        return SnmpConstants.version1;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    /** Sends the PDU as one message to the manager. */
    void sendPdu(PDU pdu) throws IOException {
        CommunityTarget<UdpAddress> target = new CommunityTarget<>(address, new OctetString(community));
        target.setVersion(getVersion());
        snmp.send(pdu, target);
    }

    /** Frees the socket. */
    public void destroy() {
        try {
            snmp.close();
        } catch (IOException e) {
            // socket already gone: nothing left to free
        }
    }

    public String toString() {
        return address + " community=" + community;
    }
}
