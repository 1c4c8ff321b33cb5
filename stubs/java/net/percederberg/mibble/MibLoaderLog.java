// Stand-in for the MIB parser library's error log.
package net.percederberg.mibble;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors met while loading a MIB file, with their lines.
 */
public class MibLoaderLog {
    private final List<String> errors = new ArrayList<>();

    void addError(File file, int line, String message) {
        errors.add("Error: in " + file + ": line " + line + ":\n    " + message);
    }

    int errorCount() {
        return errors.size();
    }

    public void printTo(PrintStream out) {
        for (String e : errors)
            out.println(e);
    }
}
