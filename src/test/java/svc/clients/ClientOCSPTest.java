/*
 * Runs ClientOCSP and the OCSPTest load tool through their main methods against a local OCSP
 * responder that is started once for the class, and checks what they print. The responder serves a
 * good, a revoked and an unknown certificate from one CA. It records the last request and
 * response, so tests can decode them with BouncyCastle. That record and the OCSPTest counters are
 * shared static state, so tests that inspect the record clear the responder first, and the
 * counters are reset before each test.
 */
package svc.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import svc.testutil.Console;
import svc.testutil.OcspResponder;

/** ClientOCSP and the OCSPTest load test against openssl's OCSP responder. */
public class ClientOCSPTest {

    /**
     * OID of the OCSP nonce extension, used to read the nonce from both the request and the
     * response.
     */
    private static final String NONCE_OID = "1.3.6.1.5.5.7.48.1.2";

    /**
     * A class rule, so the folder outlives all tests and keeps the responder's files.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static OcspResponder responder;

    @BeforeClass
    public static void start() throws Exception {
        // One responder serves every test; its URL and certificate files are read from its public
        // fields.
        responder = new OcspResponder(tmp.newFolder("ocsp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        responder.stop();
    }

    /**
     * Console.run captures what main prints and returns it as a string.
     */
    private static String client(String... args) {
        return Console.run(new Runnable() {
            public void run() {
                ClientOCSP.main(args);
            }
        });
    }

    /**
     * Builds the key=value arguments ClientOCSP expects, with url, ca and cert first and then any
     * extras. Example: args(good, "certva=x") yields four entries.
     */
    private static String[] args(File cert, String... more) {
        String[] a = new String[3 + more.length];
        a[0] = "url=" + responder.url;
        a[1] = "ca=" + responder.caPem;
        a[2] = "cert=" + cert;
        System.arraycopy(more, 0, a, 3, more.length);
        return a;
    }

    @Test
    public void goodCertificateWithSignedResponse() {
        // certva supplies the signer certificate used to check the response signature.
        String out = client(args(responder.goodPem, "certva=" + responder.signerPem));
        assertTrue(out, out.contains("OcspResponseStatus=0-SUCCESSFULL"));
        assertTrue(out, out.contains("CertStatus=0-GOOD"));
        // The trailing newline keeps serial 1 from matching a longer serial such as 10.
        assertTrue(out, out.contains("serialnumber  =1\n"));
        assertTrue(out, out.contains("this  ="));
        assertTrue(out, out.contains("OcspResponse: signature ok"));
        assertFalse(out, out.contains("revocationTime"));
    }

    @Test
    public void revokedAndUnknownStatuses() {
        String out = client(args(responder.revokedPem));
        assertTrue(out, out.contains("CertStatus=1-REVOKED"));
        assertTrue(out, out.contains("serialnumber  =2\n"));
        assertTrue(out, out.contains("revocationTime="));
        // The reason is printed both as its number and as its name.
        assertTrue(out, out.contains("revocationReason=1\n"));
        assertTrue(out, out.contains("revocationReason=keyCompromise"));

        out = client(args(responder.unknownPem));
        assertTrue(out, out.contains("OcspResponseStatus=0-SUCCESSFULL"));
        assertTrue(out, out.contains("CertStatus=2-UNKNOWN"));
        assertTrue(out, out.contains("serialnumber  =3\n"));
    }

    @Test
    public void responseSignedByAnotherKeyIsRefused() {
        // Giving the CA certificate as certva checks the response against a key other than the
        // signer's, so the status is still printed but the signature is reported as wrong.
        String out = client(args(responder.goodPem, "certva=" + responder.caPem));
        assertTrue(out, out.contains("CertStatus=0-GOOD"));
        assertTrue(out, out.contains("OcspResponse: signature incorrecte"));
    }

    @Test
    public void requestorNameAndNonceAreSentAndEchoed() throws Exception {
        // Clears the record so that lastRequest comes from this run only.
        responder.clear();
        String out = client(args(responder.goodPem, "requestorname=1.2.3.4"));
        assertTrue(out, out.contains("CertStatus =0-GOOD"));

        OCSPReq req = new OCSPReq(OcspResponder.der(responder.lastRequest));
        assertEquals(GeneralName.registeredID, req.getRequestorName().getTagNo());
        assertEquals("1.2.3.4", req.getRequestorName().getName().toString());
        byte[] sent = nonce(req.getExtensionValue(NONCE_OID));
        BasicOCSPResp resp = (BasicOCSPResp) new OCSPResp(OcspResponder.der(responder.lastResponse))
                .getResponseObject();
        // The responder must echo the very nonce bytes it received.
        assertArrayEquals(sent, nonce(resp.getExtensionValue(NONCE_OID)));
        // each request its own nonce
        responder.clear();
        client(args(responder.goodPem));
        req = new OCSPReq(OcspResponder.der(responder.lastRequest));
        // A second run must send a different nonce.
        assertFalse(Arrays.equals(sent, nonce(req.getExtensionValue(NONCE_OID))));
    }

    /** The nonce inside getExtensionValue's OCTET STRING (extnValue) and its inner OCTET STRING. */
    private static byte[] nonce(byte[] extensionValue) throws Exception {
        // getExtensionValue wraps extnValue in an OCTET STRING and the nonce is another OCTET
        // STRING inside it, so two layers are unwrapped.
        ASN1OctetString extnValue = (ASN1OctetString) ASN1Object.fromByteArray(extensionValue);
        return ((ASN1OctetString) ASN1Object.fromByteArray(extnValue.getOctets())).getOctets();
    }

    @Test
    public void twoCertificatesInOneRequest() throws Exception {
        responder.clear();
        String out = client(args(responder.goodPem, "ca2=" + responder.caPem, "cert2=" + responder.revokedPem,
                "certva=" + responder.signerPem));
        // Only the output after the two-certificate send line is checked, and GOOD must appear
        // before REVOKED, in the order cert then cert2.
        String both = out.substring(out.indexOf("Envoi de requete pour 2 certificats"));
        assertTrue(out, both.contains("CertStatus=0-GOOD"));
        assertTrue(out, both.indexOf("CertStatus=1-REVOKED") > both.indexOf("CertStatus=0-GOOD"));
        assertTrue(out, both.contains("revocationReason=keyCompromise"));
        // Both certificates must travel in a single request.
        assertEquals(2, new OCSPReq(OcspResponder.der(responder.lastRequest)).getRequestList().length);
    }

    @Test
    public void responderDown() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the send fails.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String out = client("url=http://127.0.0.1:" + port + "/", "ca=" + responder.caPem, "cert=" + responder.goodPem);
        assertTrue(out, out.contains("Erreur envoi de requête: "));
        assertFalse(out, out.contains("CertStatus"));
    }

    @Before
    public void resetCounters() {
        // OCSPTest keeps static counters across runs; without this reset, an earlier load run
        // would change the totals.
        OCSPTest.nbtermine = 0;
        OCSPTest.nbtotal = 0;
    }

    private static String load(String url) {
        // The success test expects nbthreads=3 and 12 requests, which is nbv 4 times nbt 3.
        final String[] a = {"nbv=4", "nbt=3", "url=" + url, "ca=" + responder.caPem,
            "cert1=" + responder.goodPem, "cert2=" + responder.revokedPem, "nbms=5"};
        return Console.run(new Runnable() {
            public void run() {
                OCSPTest.main(a);
            }
        });
    }

    @Test
    public void loadTestCountsAllRequests() {
        String out = load(responder.url);
        assertTrue(out, out.contains("nbthreads=3"));
        assertTrue(out, out.contains("OK, 12 requests en "));
        assertTrue(out, out.contains("moyenne = "));
    }

    @Test
    public void loadTestDoesNotCountFailedSends() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String out = load("http://127.0.0.1:" + port + "/");
        assertTrue(out, out.contains("Erreur connexion au serveur"));
        // Failed sends are not counted, so the total stays 0 and no average is printed.
        assertTrue(out, out.contains("OK, 0 requests en "));
        assertTrue(out, !out.contains("moyenne"));
    }
}
