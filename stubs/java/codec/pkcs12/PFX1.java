// Stand-in for the codec PKCS#12 library: a PFX file, opened through the JDK's "PKCS12" KeyStore.
package codec.pkcs12;

import codec.asn1.ASN1Exception;
import codec.x509.X509Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;

public class PFX1 {

    private byte[] der;
    private KeyStore ks;
    private char[] password;

    public PFX1() {
    }

    /** Takes the DER encoding of the PFX (UTIL.DERDecode hands it on). */
    public void decode(byte[] encoded) throws ASN1Exception {
        try {
            if (!(ASN1Object.fromByteArray(encoded) instanceof ASN1Sequence)) {
                throw new ASN1Exception("PFX: SEQUENCE attendue");
            }
        } catch (IOException e) {
            throw new ASN1Exception("PFX illisible", e);
        }
        der = encoded;
    }

    /** Decrypts the PFX with its password. */
    public void open(String pwd) throws IOException, GeneralSecurityException {
        if (der == null) {
            throw new IOException("PFX non decode");
        }
        password = pwd == null ? new char[0] : pwd.toCharArray();
        ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(der), password);
    }

    /** The first private key of the PFX, null when it holds none. */
    public PrivateKey getPrivateKey() throws GeneralSecurityException {
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) {
                return (PrivateKey) ks.getKey(alias, password);
            }
        }
        return null;
    }

    /** The private key stored under that friendly name, null when none. */
    public PrivateKey getPrivateKey(String alias) throws GeneralSecurityException {
        if (!ks.isKeyEntry(alias)) {
            return null;
        }
        return (PrivateKey) ks.getKey(alias, password);
    }

    /** The friendly name of the entry holding that key, null when none does. */
    public String getFriendlyName(PrivateKey key) throws GeneralSecurityException {
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias) && key != null && key.equals(ks.getKey(alias, password))) {
                return alias;
            }
        }
        return null;
    }

    /** Every certificate of the PFX: each key's chain (end certificate first), then the others. */
    public X509Certificate[] getCertificates() throws X509Exception {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        try {
            List<String> others = new ArrayList<String>();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                Certificate[] chain = ks.getCertificateChain(alias);
                if (chain == null) {
                    others.add(alias);
                    continue;
                }
                for (Certificate c : chain) {
                    if (!certs.contains(c)) {
                        certs.add((X509Certificate) c);
                    }
                }
            }
            for (String alias : others) {
                Certificate c = ks.getCertificate(alias);
                if (c != null && !certs.contains(c)) {
                    certs.add((X509Certificate) c);
                }
            }
        } catch (KeyStoreException e) {
            throw new X509Exception("certificats du PFX illisibles", e);
        }
        return certs.toArray(new X509Certificate[certs.size()]);
    }

    /** The certificate of the entry holding that key, null when none does. */
    public X509Certificate getCertificate(PrivateKey key) throws GeneralSecurityException {
        String alias = getFriendlyName(key);
        return alias == null ? null : (X509Certificate) ks.getCertificate(alias);
    }
}
