package svc.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * The responder key of the whole test JVM ({@code Crypto} is a singleton, read once from the file
 * the test svc.properties names: {@code va.path=${svc.test.va.path}}). An RSA 1024 key and its
 * SHA1withRSA certificate issued by a test CA, in a PKCS12 keystore in a temporary folder; the
 * settings turn the OpenSSL signer on and DESTROY the passphrase line at the first load.
 * Call {@link #install()} before anything calls {@code Crypto.getInstance()}.
 */
public final class TestResponderKey {

    public static final String ALIAS = "repondeur";
    public static final String PASSPHRASE = "secret-test";
    private static final long DAY = 24L * 3600 * 1000;
    private static File settings;

    private TestResponderKey() {
    }

    /** Writes the keystore and the settings file once per JVM; gives the settings file. */
    public static synchronized File install() throws Exception {
        if (settings != null) {
            return settings;
        }
        File dir = Files.createTempDirectory("svc-crypto").toFile();
        KeyPair caKp = TestPki.newKeyPair();
        X509Certificate ca = TestPki.caCert("CN=AC Repondeur,O=Test,C=FR", caKp);
        KeyPair kp = TestPki.newKeyPair();
        Date now = new Date();
        X509Certificate cert = TestPki.cert("CN=Repondeur SVC,O=Test,C=FR", BigInteger.valueOf(2),
                new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), kp.getPublic(), ca,
                caKp.getPrivate(), false);
        keystore(new File(dir, "responder.p12"), "PKCS12", ALIAS, PASSPHRASE, kp, cert, ca);
        System.setProperty("svc.test.keydir", dir.getAbsolutePath());
        String text = "KEYSTORE=${svc.test.keydir}/responder.p12\nJTYPE=PKCS12\nPASSPHRASE=" + PASSPHRASE
                + "\nALIAS=" + ALIAS + "\nSIGNATURE.ALGO=SHA1withRSA\n"
                + "CRYPTO.PROVIDER=org.bouncycastle.jce.provider.BouncyCastleProvider\nRANDOM=SHA1PRNG\n"
                + "DESTROY=true\nWRAPPEROPENSSL.ACTIVE=true\n";
        File f = TestPki.write(dir, "svc-crypto.properties", text.getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty("svc.test.va.path", f.getAbsolutePath());
        settings = f;
        return f;
    }

    /** A JKS or PKCS12 keystore file holding one key entry with its chain. */
    public static File keystore(File file, String type, String alias, String pass, KeyPair kp,
            X509Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(null, null);
        ks.setKeyEntry(alias, kp.getPrivate(), pass.toCharArray(), (Certificate[]) chain);
        FileOutputStream out = new FileOutputStream(file);
        try {
            ks.store(out, pass.toCharArray());
        } finally {
            out.close();
        }
        return file;
    }
}
