package svc.testutil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Captures what a program's main prints. */
public final class Console {

    private Console() {
    }

    /** Runs a program's main and gives what it printed (printed again for the test log). */
    public static String run(Runnable main) {
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(saved);
        }
        String out = new String(buf.toByteArray());
        saved.print(out);
        return out;
    }
}
