// Stand-in for an outside cryptographic provider: a plain java.security.Provider serving no
// algorithm of its own (the JDK's and Bouncy Castle's providers do the work).
package de.flexiprovider.core;

import java.security.Provider;

public class FlexiCoreProvider extends Provider {
    public FlexiCoreProvider() {
        super("FlexiCore", "1.0", "stand-in provider, no algorithm of its own");
    }
}
