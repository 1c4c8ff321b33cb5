/*
 * Exercises ClientSvc end to end against a validation server held by SvcFixture, which is started
 * once for the class. The tests cover main's output, status and error codes per certificate, the
 * choice of protocol version, malformed requests and signature checks on replies. Replies are
 * parsed by SvcSimpleResponse and asserted on its toString text, so these tests depend on its
 * layout of nonce, status and error lines. The fixture's CA and its good, expired, revoked and
 * unknown-CA certificates are shared by all tests.
 */
package svc.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import svc.testutil.Console;
import svc.testutil.TestPki;

/** ClientSvc against the SVC server stand-in, which validates with the project's classes. */
public class ClientSvcTest {

    /**
     * Holds the PEM files the tests write; it is removed after the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SvcFixture fx;

    @BeforeClass
    public static void setUp() throws Exception {
        fx = new SvcFixture();
    }

    @AfterClass
    public static void tearDown() {
        fx.stop();
    }

    @Test
    public void mainPrintsSignatureOkAndValidStatus() throws Exception {
        // main reads the certificate from a file, so the good certificate is written out as PEM
        // first.
        final File cert = SvcFixture.pem(tmp.getRoot(), "good.pem", fx.good);
        String out = Console.run(new Runnable() {
            public void run() {
                ClientSvc.main(new String[] { "cert=" + cert, "dc=dc1", "pv=pv1", "nonce=42" });
            }
        });
        assertTrue(out, out.contains("Signature OK."));
        // nonce=42 must come back unchanged in the parsed reply.
        assertTrue(out, out.contains("nonce: 42\n"));
        assertTrue(out, out.contains("status: valid\n"));
        assertFalse(out, out.contains("error:"));
    }

    @Test
    public void statusAndErrorsFollowTheCertificate() throws Exception {
        assertReply(fx.expired, "invalid", "208");
        assertReply(fx.revoked, "invalid", "301");
        assertReply(fx.unknownCa, "invalid", "223");
        // signed by another key than the CA's in the database
        X509Certificate forged = TestPki.cert("CN=forged,O=Test,C=FR", fx.good.getSerialNumber(),
                fx.good.getNotBefore(), fx.good.getNotAfter(), fx.good.getPublicKey(), fx.ca,
                TestPki.newKeyPair().getPrivate(), false);
        // The forged certificate copies the good one's serial, dates and public key and names the
        // fixture CA as issuer, but it is signed with a fresh key, so only its signature check can
        // fail, and code 211 is expected.
        assertReply(forged, "invalid", "211");
    }

    private static void assertReply(X509Certificate cert, String status, String code) throws Exception {
        // Sends nonce 7 with null as the last argument, which in the version test below selects
        // version 2.50.
        SvcSimpleResponse r = ClientSvc.sendAndParseXmlRequest(fx.url, cert, "dc1", "pv1", "7", null);
        // Every reply, valid or invalid, must carry a signature that verifies.
        assertTrue(ClientSvc.verify(r));
        String s = r.toString();
        assertTrue(s, s.contains("status: " + status + "\n"));
        assertTrue(s, s.contains("code=" + code + " "));
        // Splitting on "error:" yields one more piece than there are occurrences, so this asserts
        // exactly one error line.
        assertEquals(s, 1, s.split("error:").length - 1);
    }

    @Test
    public void oidpcMakesVersion300AndTamperedReplyFailsVerify() throws Exception {
        // Passing an OID as the last argument makes the request version 3.00, as the reply echoes;
        // null gives 2.50 below.
        String reply = ClientSvc.sendXmlRequest(fx.url, fx.good, "dc1", "pv1", "010", "1.2.250.1.1");
        assertTrue(reply, reply.contains("<svc version=\"3.00\"/>"));
        assertTrue(ClientSvc.verify(new SvcSimpleResponse(reply)));
        // Changing one nonce digit inside svcresponse must make verification fail, because the
        // signed text is that substring.
        SvcSimpleResponse tampered = new SvcSimpleResponse(reply.replace("<nonce>010<", "<nonce>011<"));
        assertFalse(ClientSvc.verify(tampered));
        reply = ClientSvc.sendXmlRequest(fx.url, fx.good, "dc1", "pv1", "010", null);
        assertTrue(reply, reply.contains("<svc version=\"2.50\"/>"));
    }

    @Test
    public void requestErrors() throws Exception {
        String pem = TestPki.pem("CERTIFICATE", fx.good.getEncoded());
        // Truncated XML expects -101. Each of the other requests changes one field: version 2.00
        // gets 103, an empty trustdom, validationpolicy or certificate gets -103, and certificate
        // content that cannot be decoded gets -102.
        assertCode("<certvalidation><svc version=\"2.50\"/>", "-101");
        assertCode(request("2.00", "dc", "pv", pem), "103");
        assertCode(request("2.50", "", "pv", pem), "-103");
        assertCode(request("3.00", "dc", "", pem), "-103");
        assertCode(request("2.50", "dc", "pv", ""), "-103");
        assertCode(request("2.50", "dc", "pv", "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----"), "-102");
    }

    private static String request(String version, String dc, String pv, String cert) {
        // Hand-built request with the nonce fixed at 5, so fields can take invalid values that
        // ClientSvc would not produce.
        return "<?xml version=\"1.0\"?>\n<certvalidation>\n<svc version=\"" + version + "\"/>\n<trustdom>" + dc
                + "</trustdom>\n<validationpolicy>" + pv + "</validationpolicy>\n<certificate>" + cert
                + "</certificate>\n<nonce>5</nonce>\n</certvalidation>\n";
    }

    private static void assertCode(String request, String code) throws Exception {
        SvcSimpleResponse r = ClientSvc.sendAndParseXmlRequest(fx.url, request);
        String s = r.toString();
        assertTrue(s, s.contains("status: invalid\n"));
        assertTrue(s, s.contains("code=" + code + " "));
        // Even error replies are signed and must verify.
        assertTrue(ClientSvc.verify(r));
    }

    @Test
    public void unsignedReply() throws Exception {
        String reply = "<?xml version=\"1.0\"?>\n<svcreply>\n<svcresponse>\n<svc version=\"2.50\"/>\n"
                + "<nonce>9</nonce>\n<date>2026-01-02T03:04:05Z</date>\n<status>invalid</status>\n"
                + "<error type=\"F\" code=\"223\">AC inconnue</error>\n</svcresponse>\n</svcreply>\n";
        // The reply has no signature or certificate elements, so both getters return null.
        SvcSimpleResponse r = new SvcSimpleResponse(reply);
        assertNull(r.getSignature());
        assertNull(r.getSvcCertificate());
        // The cut text runs from the opening svcresponse tag to the closing one and keeps the
        // newlines inside.
        assertTrue(r.getXmlSvcresponse().startsWith("<svcresponse>\n<svc"));
        assertTrue(r.getXmlSvcresponse().endsWith("</error>\n</svcresponse>"));
        assertEquals("nonce: 9\ndate: 2026-01-02T03:04:05Z\nstatus: invalid\nerror: type=F code=223 : AC inconnue\n",
                r.toString());
        try {
            // verify refuses an unsigned reply by throwing SignatureException rather than
            // returning false.
            ClientSvc.verify(r);
            fail();
        } catch (SignatureException expected) {
        }
    }
}
