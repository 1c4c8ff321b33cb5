// Stand-in for the codec OCSP library: the OCSP nonce request extension (RFC 6960 4.4.1).
package codec.ocsp;

public class NonceExtension {

    /** id-pkix-ocsp-nonce */
    static final String OID = "1.3.6.1.5.5.7.48.1.2";

    private byte[] value;

    public NonceExtension() {
    }

    public void setValue(byte[] value) {
        this.value = value == null ? null : value.clone();
    }

    byte[] getValue() {
        return value;
    }
}
