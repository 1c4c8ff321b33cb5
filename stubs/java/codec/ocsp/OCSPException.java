// Stand-in for the codec OCSP library: error while building, sending or reading an OCSP message.
package codec.ocsp;

public class OCSPException extends Exception {

    public OCSPException(String message) {
        super(message);
    }

    public OCSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
