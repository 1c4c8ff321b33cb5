// Stand-in for the MIB parser library's loaded MIB module.
package net.percederberg.mibble;

import java.util.Map;

/**
 * The symbols one MIB module defines.
 */
public class Mib {
    private final Map<String, MibValueSymbol> symbols;

    Mib(Map<String, MibValueSymbol> symbols) {
        this.symbols = symbols;
    }

    /** The symbol the module defines under that name, null when none. */
    public MibValueSymbol getSymbol(String name) {
        return symbols.get(name);
    }
}
