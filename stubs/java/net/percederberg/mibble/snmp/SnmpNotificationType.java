// Stand-in for the MIB parser library's NOTIFICATION-TYPE macro type.
package net.percederberg.mibble.snmp;

import net.percederberg.mibble.MibType;

/**
 * A NOTIFICATION-TYPE definition (RFC 2578) and its DESCRIPTION.
 */
public class SnmpNotificationType extends MibType {
    private final String description;

    public SnmpNotificationType(String description) {
        super("NOTIFICATION-TYPE");
        this.description = description;
    }

    /** The DESCRIPTION text, continuation lines without their indentation. */
    public String getDescription() {
        return description;
    }
}
