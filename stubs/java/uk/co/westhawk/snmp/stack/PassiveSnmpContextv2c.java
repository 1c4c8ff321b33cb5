// Stand-in for the SNMP stack library's SNMPv2c send-only context, on SNMP4J (UDP).
package uk.co.westhawk.snmp.stack;

import java.io.IOException;

import org.snmp4j.mp.SnmpConstants;

/**
 * As PassiveSnmpContext, sending SNMPv2c messages.
 */
public class PassiveSnmpContextv2c extends PassiveSnmpContext {
    public PassiveSnmpContextv2c(String host, int port, String socketType) throws IOException {
        super(host, port, socketType);
    }

    int getVersion() {
        return SnmpConstants.version2c;
    }
}
