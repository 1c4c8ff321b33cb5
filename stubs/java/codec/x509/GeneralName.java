// Stand-in for the codec X.509 library: an X.509 GeneralName (only the registeredID choice is set
// by the callers), encoded through Bouncy Castle.
package codec.x509;

import codec.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.asn1.DERObjectIdentifier;

public class GeneralName {

    private org.bouncycastle.asn1.x509.GeneralName name;

    public GeneralName() {
    }

    public void setRegisteredID(ASN1ObjectIdentifier oid) {
        name = new org.bouncycastle.asn1.x509.GeneralName(
                org.bouncycastle.asn1.x509.GeneralName.registeredID, new DERObjectIdentifier(oid.toString()));
    }

    /** The Bouncy Castle form, for the OCSP request encoder (null while unset). */
    public org.bouncycastle.asn1.x509.GeneralName toBouncyCastle() {
        return name;
    }
}
