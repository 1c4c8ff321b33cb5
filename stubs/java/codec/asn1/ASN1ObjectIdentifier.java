// Stand-in for the codec ASN.1 library: an OBJECT IDENTIFIER given in dotted form.
package codec.asn1;

import java.util.regex.Pattern;

public class ASN1ObjectIdentifier {

    private static final Pattern DOTTED = Pattern.compile("[0-2](\\.(0|[1-9][0-9]*))+");

    private final String oid;

    /**
     * @param oid dotted form ("1.3.6.1"), optionally prefixed by "oid." in any case
     * @throws IllegalArgumentException when the text is not an object identifier
     */
    public ASN1ObjectIdentifier(String oid) {
        if (oid == null) {
            throw new IllegalArgumentException("OID null");
        }
        String s = oid.trim();
        if (s.regionMatches(true, 0, "oid.", 0, 4)) {
            s = s.substring(4);
        }
        if (!DOTTED.matcher(s).matches()) {
            throw new IllegalArgumentException("OID invalide: " + oid);
        }
        this.oid = s;
    }

    public String toString() {
        return oid;
    }
}
