// Stand-in for the codec ASN.1 library: an ASN.1 INTEGER.
package codec.asn1;

import java.math.BigInteger;

public class ASN1Integer {

    private final BigInteger value;

    public ASN1Integer(BigInteger value) {
        this.value = value;
    }

    public BigInteger getBigInteger() {
        return value;
    }

    public String toString() {
        return value.toString();
    }
}
