/*
 * Stand-in for sun.misc.BASE64Encoder, which JDK 17 no longer ships. Compiled on its own and
 * patched into module jdk.unsupported (--patch-module). Only the members the project calls.
 */
package sun.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class BASE64Encoder {
    /** Input bytes per output line (76 characters). */
    private static final int LINE_BYTES = 57;

    /** Encodes in lines of 76 characters, each followed by encodeLineSuffix. */
    public String encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < data.length; i += LINE_BYTES) {
                int n = Math.min(LINE_BYTES, data.length - i);
                byte[] chunk = new byte[n];
                System.arraycopy(data, i, chunk, 0, n);
                out.write(Base64.getEncoder().encode(chunk));
                if (n == LINE_BYTES) {
                    encodeLineSuffix(out);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new String(out.toByteArray());
    }

    protected void encodeLineSuffix(OutputStream out) throws IOException {
        out.write(System.lineSeparator().getBytes());
    }
}
