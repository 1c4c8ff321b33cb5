/*
 * Makes test PKI material in memory with Bouncy Castle: RSA keys, certificates, CRLs, their PEM
 * text and files. caCert and cert both hand their arguments to build, which sets the fields and
 * extensions and signs. CRLs come from crlGenerator, then entries added by the caller, then sign.
 * The static block registers the "BC" provider, which build and sign ask for by name, so it must
 * run before any certificate or CRL is made.
 */
package svc.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/** Test PKI material made at run time with Bouncy Castle 1.45: keys, certificates, CRLs, PEM, files. */
public final class TestPki {

    /**
     * Both certificates and CRLs are signed with this algorithm.
     */
    public static final String SIG_ALG = "SHA1withRSA";
    private static final long DAY = 24L * 3600 * 1000;

    static {
        // The provider is added only when it is absent, so a provider already registered by other
        // code is kept and no second one is added.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private TestPki() {
    }

    /** A fresh RSA 1024 key pair. */
    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A self-signed CA certificate (serial 1, valid from yesterday for ten years). */
    public static X509Certificate caCert(String dn, KeyPair kp) throws Exception {
        Date now = new Date();
        // Subject and issuer name are the same DN, and the issuer certificate is null, so the
        // certificate has no AuthorityKeyIdentifier. Its serial is always 1 and it runs from one
        // day back to 3650 days ahead.
        return build(new X500Principal(dn), BigInteger.ONE, new Date(now.getTime() - DAY),
                new Date(now.getTime() + 3650 * DAY), kp.getPublic(), new X500Principal(dn), null,
                kp.getPrivate(), true);
    }

    /** A certificate for {@code pub} signed by {@code issuer}; {@code ca} makes it a CA certificate. */
    public static X509Certificate cert(String dn, BigInteger serial, Date notBefore, Date notAfter,
            PublicKey pub, X509Certificate issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        // The issuer name is copied from the issuer's subject, so the new certificate chains to it
        // by name as well as by key identifier.
        return build(new X500Principal(dn), serial, notBefore, notAfter, pub,
                issuer.getSubjectX500Principal(), issuer, issuerKey, ca);
    }

    private static X509Certificate build(X500Principal subject, BigInteger serial, Date notBefore,
            Date notAfter, PublicKey pub, X500Principal issuerName, X509Certificate issuer,
            PrivateKey signKey, boolean ca) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(serial);
        g.setIssuerDN(issuerName);
        g.setSubjectDN(subject);
        g.setNotBefore(notBefore);
        g.setNotAfter(notAfter);
        g.setPublicKey(pub);
        g.setSignatureAlgorithm(SIG_ALG);
        // The SubjectKeyIdentifier is derived from pub, and the AuthorityKeyIdentifier from the
        // issuer certificate, so a child's AKI matches its parent's SKI.
        g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
        if (issuer != null) {
            g.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
                    new AuthorityKeyIdentifierStructure(issuer));
        }
        // A CA certificate gets critical basicConstraints with cA true and no path length, plus
        // critical keyCertSign and cRLSign. Any other certificate gets digitalSignature and
        // keyEncipherment and no basicConstraints.
        if (ca) {
            g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            g.addExtension(X509Extensions.KeyUsage, true,
                    new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            g.addExtension(X509Extensions.KeyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }
        // For caCert, signKey is the certificate's own private key, which makes the certificate
        // self-signed.
        return g.generate(signKey, "BC");
    }

    /** A CRL generator with issuer DN, dates and SHA1withRSA set; add entries and extensions with BC's API. */
    public static X509V2CRLGenerator crlGenerator(X509Certificate issuer, Date thisUpdate, Date nextUpdate) {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        g.setIssuerDN(issuer.getSubjectX500Principal());
        g.setThisUpdate(thisUpdate);
        // A null nextUpdate leaves the field out of the CRL.
        if (nextUpdate != null) {
            g.setNextUpdate(nextUpdate);
        }
        g.setSignatureAlgorithm(SIG_ALG);
        return g;
    }

    public static X509CRL sign(X509V2CRLGenerator g, PrivateKey k) throws Exception {
        return g.generate(k, "BC");
    }

    /** PEM text ("-----BEGIN type-----", Base64 in 64-character lines, "-----END type-----"). */
    public static String pem(String type, byte[] der) {
        // Example: 100 DER bytes give 136 Base64 characters (4 for every 3 bytes, rounded up),
        // written as lines of 64, 64 and 8.
        String b64 = new String(Base64.encode(der));
        StringBuilder sb = new StringBuilder("-----BEGIN ").append(type).append("-----\n");
        // Every Base64 line, the last included, ends with a newline.
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        return sb.append("-----END ").append(type).append("-----\n").toString();
    }

    public static File write(File dir, String name, byte[] data) throws IOException {
        // Missing parent folders are created, and an existing file of that name is overwritten.
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return f;
    }
}
