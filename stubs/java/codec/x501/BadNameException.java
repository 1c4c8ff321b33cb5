// Stand-in for the codec X.501 library: a distinguished name that cannot be parsed.
package codec.x501;

public class BadNameException extends Exception {

    public BadNameException(String message, Throwable cause) {
        super(message, cause);
    }
}
