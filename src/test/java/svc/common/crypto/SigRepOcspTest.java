/*
 * Queries an OCSP responder process about the revoked certificate and checks the answer with the
 * responder's own signer. SigRep.sign then re-signs the answer, and the test checks that only
 * Crypto's certificate verifies the result. The revocation status and the serial number must
 * survive the re-signing. The responder runs for the whole class in a temporary folder and is
 * stopped afterwards.
 */
package svc.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import codec.ocsp.NonceExtension;
import codec.ocsp.OCSPApi;
import codec.ocsp.OCSPRequest;
import codec.ocsp.OCSPResponse;
import svc.testutil.OcspResponder;
import svc.testutil.TestResponderKey;

/** SigRep.sign re-signs a response of openssl's responder with Crypto's key. */
public class SigRepOcspTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static OcspResponder responder;

    @BeforeClass
    public static void start() throws Exception {
        TestResponderKey.install();
        responder = new OcspResponder(tmp.newFolder("ocsp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        responder.stop();
    }

    /**
     * Builds a request for one certificate with a fixed three-byte nonce and sends it to the
     * responder URL.
     */
    private static OCSPResponse query(X509Certificate cert) throws Exception {
        OCSPRequest req = new OCSPRequest();
        NonceExtension nonce = new NonceExtension();
        nonce.setValue(new byte[] {1, 2, 3});
        req.setNonce(nonce);
        req.addRequest(cert, responder.ca);
        return OCSPApi.sendRequest(responder.url, req, null);
    }

    @Test
    public void resignedResponseVerifiesWithResponderKeyOnly() throws Exception {
        Crypto crypto = Crypto.getInstance();
        assertTrue(crypto.hasPrivateKey());
        OCSPResponse original = query(responder.revoked);
        assertTrue(original.verify(responder.signer));

        OCSPResponse signed = SigRep.sign(original);
        assertEquals(OCSPResponse.successful, signed.getStatus());
        assertTrue(signed.verify(crypto.getCertificate()));
        // The old signer no longer verifies, so the signature was replaced, not added.
        assertFalse(signed.verify(responder.signer));
        // In the OCSP certificate status, 1 marks revoked, which matches the certificate queried.
        assertEquals(1, signed.getBasicOCSPResponse().getResponse(0).getCertStatus().getStatus());
        assertEquals(responder.revoked.getSerialNumber(),
                signed.getBasicOCSPResponse().getResponse(0).getID().getSubjectSerialNumber());
    }
}
