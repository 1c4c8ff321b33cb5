/*
 * Checks how Crypto loads a signing key, certificate and chain from settings. The cases are the
 * singleton built from the installed responder settings, JKS and PKCS12 keystores chosen by
 * KEYSTORE and JTYPE, a P12 file, a text seed, and five bad configurations. Each bad configuration
 * must fail with the same SignatureException. A CA and a one-day end-entity certificate are issued
 * once. Each test writes its own keystore into a fresh folder, and props always supplies
 * PASSPHRASE so that only the named keys vary.
 */
package svc.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import svc.testutil.TestPki;
import svc.testutil.TestResponderKey;

/** Crypto loads the responder key and chain from a keystore or a P12 file. */
public class CryptoTest {

    /**
     * Used both to write the test keystores and, through props, to open them.
     */
    private static final String PASS = "pass-test";
    private static KeyPair caKp;
    private static X509Certificate ca;
    private static KeyPair kp;
    private static X509Certificate cert;

    /**
     * A new folder for each test, so keystores written by different tests never share a path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        // install provides the settings file that Crypto.getInstance reads; its returned file is
        // read again in the singleton test.
        TestResponderKey.install();
        caKp = TestPki.newKeyPair();
        ca = TestPki.caCert("CN=AC Crypto,O=Test,C=FR", caKp);
        kp = TestPki.newKeyPair();
        Date now = new Date();
        cert = TestPki.cert("CN=Cle Crypto,O=Test,C=FR", BigInteger.TEN, now, new Date(now.getTime() + 86400000L),
                kp.getPublic(), ca, caKp.getPrivate(), false);
    }

    @Test
    public void singletonLoadsTheKeyOfVaPathAndEmptiesItsPassphrase() throws Exception {
        Crypto crypto = Crypto.getInstance();
        assertTrue(crypto.hasPrivateKey());
        assertTrue(crypto.hasCertificate());
        assertEquals("CN=Repondeur SVC,O=Test,C=FR", crypto.getResponderName().getName());
        assertEquals("SHA1withRSA", crypto.getSignAlgo());
        // Two certificates: the responder's and its CA's.
        assertEquals(2, crypto.getCerts().length);
        assertTrue(crypto.getSvcCertificatePem().startsWith("-----BEGIN CERTIFICATE-----\n"));
        assertNotNull(crypto.getSvcCaCertificatePem());

        // Reads the settings file at the path install returns. After the singleton has loaded the
        // key, the file must hold an empty PASSPHRASE line and must still keep the ALIAS line.
        String settings = new String(Files.readAllBytes(TestResponderKey.install().toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(settings, settings.contains("\nPASSPHRASE=\n"));
        assertFalse(settings.contains(TestResponderKey.PASSPHRASE));
        assertTrue(settings.contains("ALIAS=" + TestResponderKey.ALIAS + "\n"));
    }

    @Test
    public void keystoreWithoutAliasTakesTheFirstKeyEntry() throws Exception {
        // The same checks run for both keystore types, each in a new folder.
        for (String type : new String[] { "JKS", "PKCS12" }) {
            File dir = tmp.newFolder();
            TestResponderKey.keystore(new File(dir, "cle.ks"), type, "cle", PASS, kp, cert);
            // The KEYSTORE value is written as ${svc.test.cryptodir}/cle.ks, so the file is only
            // found if Crypto replaces the variable.
            System.setProperty("svc.test.cryptodir", dir.getAbsolutePath());
            Properties p = props("KEYSTORE", "${svc.test.cryptodir}/cle.ks", "JTYPE", type);
            Crypto crypto = new Crypto(p);
            assertTrue(crypto.hasPrivateKey());
            // No ALIAS was given, so the alias Crypto chose is written back into the passed
            // Properties; "cle" is the only key entry.
            assertEquals("cle", p.getProperty("ALIAS"));
            assertEquals(kp.getPublic(), crypto.getPublicKey());
            // This keystore names no provider and holds no CA certificate, so both getters return
            // null.
            assertNull(crypto.getProviderName());
            assertNull(crypto.getSvcCaCertificatePem());
        }
    }

    @Test
    public void p12FileLoadsThroughPfx() throws Exception {
        // The P12 file carries cert and ca, which gives a chain of two.
        File p12 = TestResponderKey.keystore(tmp.newFile("cle.p12"), "PKCS12", "cle", PASS, kp, cert, ca);
        Properties p = props("P12", p12.getPath());
        Crypto crypto = new Crypto(p);
        assertTrue(crypto.hasPrivateKey());
        assertEquals("cle", p.getProperty("ALIAS"));
        assertEquals(cert, crypto.getCertificate());
        assertEquals(2, crypto.getCerts().length);

        // A second load names the alias explicitly and must return the same private key.
        crypto = new Crypto(props("P12", p12.getPath(), "ALIAS", "cle"));
        assertEquals(kp.getPrivate(), crypto.getPrivateKey());
    }

    @Test
    public void seedReadAsTextFromTheSettings() throws Exception {
        File jks = TestResponderKey.keystore(tmp.newFile("cle.jks"), "JKS", "cle", PASS, kp, cert);
        // RANDOM and SEED only choose the random source; the key must still load when the seed is
        // plain text.
        assertTrue(new Crypto(props("KEYSTORE", jks.getPath(), "RANDOM", "SHA1PRNG", "SEED", "graine")).hasPrivateKey());
    }

    @Test
    public void badSettingsGiveSignatureException() throws Exception {
        File jks = TestResponderKey.keystore(tmp.newFile("cle.jks"), "JKS", "cle", PASS, kp, cert);
        // In order: missing keystore, wrong passphrase, unknown alias, missing P12 file, and no
        // key source at all.
        Properties[] bad = {
            props("KEYSTORE", new File(tmp.getRoot(), "absent.jks").getPath()),
            props("KEYSTORE", jks.getPath(), "PASSPHRASE", "mauvais"),
            props("KEYSTORE", jks.getPath(), "ALIAS", "autre"),
            props("P12", new File(tmp.getRoot(), "absent.p12").getPath()),
            props(),
        };
        for (Properties p : bad) {
            try {
                new Crypto(p);
                // Reached only if a bad configuration built a Crypto.
                fail("accepted " + p);
            } catch (SignatureException e) {
                assertEquals("objet crypto mal initialise.", e.getMessage());
            }
        }
    }

    /**
     * Builds Properties from alternating key and value arguments, set after PASSPHRASE so that a
     * pair can override it; an odd count makes kv[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Properties props(String... kv) {
        Properties p = new Properties();
        p.setProperty("PASSPHRASE", PASS);
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }
}
