/*
 * Tests the WRAPPEROPENSSL provider, which does SHA1withRSA through a native library, by
 * cross-checking it against the JDK's SunRsaSign. Signatures must match byte for byte and verify
 * in both directions. A message fed through several updates must sign as a whole. Changed input
 * must not verify. A key whose signature is larger than the provider's 128-byte buffer must fail
 * with a SignatureException. The provider is registered once per JVM, after the responder settings
 * are installed.
 */
package svc.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import svc.testutil.Console;
import svc.testutil.TestPki;
import svc.testutil.TestResponderKey;

/** The WRAPPEROPENSSL provider over the native library, against the JDK's SHA1withRSA. */
public class CsignProviderTest {

    /**
     * Uses the platform charset; both providers sign these same bytes, so the encoding does not
     * change any result.
     */
    private static final byte[] MESSAGE = "message de test".getBytes();

    @BeforeClass
    public static void setUp() throws Exception {
        TestResponderKey.install();
        // Registered only if absent, since another test class in the same JVM may already have
        // added it.
        if (Security.getProvider("WRAPPEROPENSSL") == null) {
            Security.addProvider(new CsignProvider());
        }
    }

    @Test
    public void testmePrintsTheLibraryLineAndTheThreeResults() throws Exception {
        String out = Console.run(new Runnable() {
            public void run() {
                try {
                    Testme.main(new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Testme prints a load line for the native library and then three results: the first is
        // expected false, the other two true.
        assertTrue(out, out.contains("WrapperOpenssl: librairie native chargee (OpenSSL"));
        assertTrue(out, out.contains("signature C is:false\n"));
        assertTrue(out, out.contains("signature is:true\n"));
        assertTrue(out, out.contains("signature C is:true AND signature J is:true\n"));
    }

    @Test
    public void providerAndJdkSignaturesVerifyEachOther() throws Exception {
        // 512 bits: a signature shorter than the 128-byte buffer; 1024: the full buffer
        for (int bits : new int[] { 512, 1024 }) {
            KeyPair kp = keyPair(bits);
            Signature c = Signature.getInstance("SHA1withRSA", "WRAPPEROPENSSL");
            c.initSign(kp.getPrivate());
            c.update(MESSAGE);
            byte[] sigC = c.sign();
            // An RSA signature is as long as the modulus: 512 / 8 = 64 bytes, 1024 / 8 = 128
            // bytes.
            assertEquals(bits / 8, sigC.length);

            Signature j = Signature.getInstance("SHA1withRSA", "SunRsaSign");
            j.initVerify(kp.getPublic());
            j.update(MESSAGE);
            assertTrue(j.verify(sigC));
            // The JDK signs the same message with the same key so that the two outputs can be
            // compared.
            j.initSign(kp.getPrivate());
            j.update(MESSAGE);
            byte[] sigJ = j.sign();
            assertArrayEquals(sigJ, sigC); // PKCS#1 v1.5 signatures are deterministic

            c.initVerify(kp.getPublic());
            // The offset form of update is used here to cover that path during verification.
            c.update(MESSAGE, 0, MESSAGE.length);
            assertTrue(c.verify(sigJ));
        }
    }

    @Test
    public void messageFedInSeveralUpdatesIsSignedWhole() throws Exception {
        KeyPair kp = TestPki.newKeyPair();
        Signature c = Signature.getInstance("SHA1withRSA", "WRAPPEROPENSSL");
        c.initSign(kp.getPrivate());
        // Bytes 0 to 6 go in as a range, byte 7 alone, and the rest as an array; all three update
        // forms must join into one message.
        c.update(MESSAGE, 0, 7);
        c.update(MESSAGE[7]);
        c.update(Arrays.copyOfRange(MESSAGE, 8, MESSAGE.length));
        byte[] sig = c.sign();

        Signature j = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        j.initVerify(kp.getPublic());
        j.update(MESSAGE);
        assertTrue(j.verify(sig));
        c.initVerify(kp.getPublic());
        c.update(MESSAGE, 0, 7);
        c.update(MESSAGE, 7, MESSAGE.length - 7);
        assertTrue(c.verify(sig));
    }

    @Test
    public void changedMessageWrongKeyOrDamagedSignatureFail() throws Exception {
        KeyPair kp = TestPki.newKeyPair();
        Signature j = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        j.initSign(kp.getPrivate());
        j.update(MESSAGE);
        byte[] sig = j.sign();

        Signature c = Signature.getInstance("SHA1withRSA", "WRAPPEROPENSSL");
        byte[] changed = MESSAGE.clone();
        // Changes a single byte of the message.
        changed[6] = 100;
        c.initVerify(kp.getPublic());
        c.update(changed);
        assertFalse(c.verify(sig));

        // A fresh key pair that did not make the signature.
        c.initVerify(TestPki.newKeyPair().getPublic());
        c.update(MESSAGE);
        assertFalse(c.verify(sig));

        c.initVerify(kp.getPublic());
        c.update(MESSAGE);
        // A signature one byte shorter than the modulus.
        assertFalse(c.verify(Arrays.copyOf(sig, sig.length - 1)));
        byte[] flipped = sig.clone();
        // verify reset the object to its initVerify state, so the message is fed again before
        // checking a signature with one bit flipped.
        flipped[10] ^= 1;
        c.update(MESSAGE);
        assertFalse(c.verify(flipped));
    }

    @Test
    public void keyTooLargeForTheBufferGivesSignatureException() throws Exception {
        Signature c = Signature.getInstance("SHA1withRSA", "WRAPPEROPENSSL");
        // 2048 bits gives a 256-byte signature, twice the 128-byte buffer.
        c.initSign(keyPair(2048).getPrivate());
        c.update(MESSAGE);
        try {
            c.sign();
            fail("a 256-byte signature does not fit the 128-byte buffer");
        } catch (SignatureException e) {
            assertTrue(e.getMessage().contains("WrapperOpenssl"));
        }
    }

    private static KeyPair keyPair(int bits) throws Exception {
        // SunRsaSign is named so that the keys never come from the provider under test.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        g.initialize(bits);
        return g.generateKeyPair();
    }
}
