// Stand-in for the codec X.509 library: error while reading certificates.
package codec.x509;

public class X509Exception extends Exception {

    public X509Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
