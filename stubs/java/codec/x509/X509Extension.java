// Stand-in for the codec X.509 library: one X.509 extension with its decoded value.
package codec.x509;

public class X509Extension {

    private final String oid;
    private final boolean critical;
    private final Object value;

    public X509Extension(String oid, boolean critical, Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    /** The decoded extension value (a codec.asn1.ASN1Integer for an INTEGER). */
    public Object getValue() {
        return value;
    }

    public String toString() {
        return oid + (critical ? " (critique)" : "") + ": " + value;
    }
}
