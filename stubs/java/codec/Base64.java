// Stand-in for the codec library's Base64 coder.
package codec;

public final class Base64 {

    private Base64() {
    }

    /** Base64 text of the bytes, on one line. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
