/*
 * Signs a short XML-style text with SigRep and verifies it with the JDK using the responder
 * certificate. It also checks that a one-space change fails, and that the Base64 form decodes to
 * the same signature bytes. The singleton must use the WRAPPEROPENSSL provider here.
 */
package svc.common.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.Signature;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import svc.testutil.TestResponderKey;

/** SigRep signs with the responder key, here through the OpenSSL library. */
public class SigRepTest {

    @BeforeClass
    public static void setUp() throws Exception {
        TestResponderKey.install();
    }

    @Test
    public void signaturesVerifyWithTheResponderCertificate() throws Exception {
        Crypto crypto = Crypto.getInstance();
        assertEquals("WRAPPEROPENSSL", crypto.getProviderName());
        String msg = "<svcresponse>\n<status>valid</status>\n</svcresponse>";
        byte[] sig = SigRep.sign(msg);

        // the algorithm ClientSvc.verify takes: the certificate's own, here from the JDK
        Signature jdk = Signature.getInstance(crypto.getCertificate().getSigAlgName(), "SunRsaSign");
        jdk.initVerify(crypto.getCertificate());
        jdk.update(msg.getBytes());
        assertTrue(jdk.verify(sig));
        jdk.initVerify(crypto.getCertificate());
        // One trailing space is enough to make verification fail.
        jdk.update((msg + " ").getBytes());
        assertFalse(jdk.verify(sig));

        String b64 = SigRep.signAndBase64(msg);
        // The second signature decodes to the same bytes as the first, so signing the same text
        // twice gives the same output.
        assertArrayEquals(sig, Base64.decode(b64));
    }
}
