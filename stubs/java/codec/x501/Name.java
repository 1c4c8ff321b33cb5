// Stand-in for the codec X.501 library: a distinguished name, parsed by the JDK's X500Principal.
package codec.x501;

import javax.security.auth.x500.X500Principal;

public class Name {

    private final X500Principal principal;

    public Name(String dn) throws BadNameException {
        try {
            principal = new X500Principal(dn);
        } catch (IllegalArgumentException e) {
            throw new BadNameException("nom invalide: " + dn, e);
        }
    }

    /** The name in RFC 2253 form. */
    public String getName() {
        return principal.getName();
    }

    public String toString() {
        return getName();
    }
}
