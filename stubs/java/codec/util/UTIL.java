// Stand-in for the codec library's UTIL helpers: DER file decoding and X.509 extension decoding,
// done with Bouncy Castle.
package codec.util;

import codec.asn1.ASN1Exception;
import codec.asn1.ASN1Integer;
import codec.pkcs12.PFX1;
import codec.x509.X509Extension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERInteger;

public final class UTIL {

    private UTIL() {
    }

    /** Decodes the DER file into the PKCS#12 structure. */
    public static void DERDecode(PFX1 pfx, String file) throws ASN1Exception, IOException {
        pfx.decode(Files.readAllBytes(Paths.get(file)));
    }

    /**
     * @param encoded the extension value as getExtensionValue gives it: the DER OCTET STRING
     *        that wraps the extension's DER value
     * @return the extension, its value decoded (an ASN1Integer for an INTEGER)
     */
    public static X509Extension getX509Entension(String oid, boolean critical, byte[] encoded) throws ASN1Exception {
        try {
            ASN1OctetString os = (ASN1OctetString) ASN1Object.fromByteArray(encoded);
            Object v = ASN1Object.fromByteArray(os.getOctets());
            if (v instanceof DERInteger) {
                v = new ASN1Integer(((DERInteger) v).getValue());
            }
            return new X509Extension(oid, critical, v);
        } catch (IOException e) {
            throw new ASN1Exception("extension " + oid + " illisible", e);
        } catch (ClassCastException e) {
            throw new ASN1Exception("extension " + oid + ": OCTET STRING attendu", e);
        }
    }
}
