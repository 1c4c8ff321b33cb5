// Stand-in for the MIB parser library's load failure.
package net.percederberg.mibble;

/**
 * A MIB file that does not parse or whose names do not resolve; the log holds the errors.
 */
public class MibLoaderException extends Exception {
    private final MibLoaderLog log;

    MibLoaderException(MibLoaderLog log) {
        super("found " + log.errorCount() + " MIB loader error(s)");
        this.log = log;
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
