// Stand-in for the codec ASN.1 library: error while decoding or encoding ASN.1 data.
package codec.asn1;

public class ASN1Exception extends Exception {

    public ASN1Exception(String message) {
        super(message);
    }

    public ASN1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
