// Stand-in for the MIB parser library's value symbol.
package net.percederberg.mibble;

/**
 * A named object identifier defined in a MIB, with the type it was declared with.
 */
public class MibValueSymbol {
    private final String name;
    private final String value;
    private final MibType type;

    MibValueSymbol(String name, String value, MibType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /** The object identifier, dotted (1.3.6.1.4.1...). */
    public String getValue() {
        return value;
    }

    public MibType getType() {
        return type;
    }

    public String toString() {
        return name + " " + type + " ::= " + value;
    }
}
