// Stand-in for the MIB parser library's symbol type.
package net.percederberg.mibble;

/**
 * The type a MIB value symbol is declared with (OBJECT IDENTIFIER, a macro such as
 * NOTIFICATION-TYPE ...).
 */
public class MibType {
    private final String name;

    public MibType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
