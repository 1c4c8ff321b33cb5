package svc.clients;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import svc.testutil.Console;
import svc.testutil.OcspResponder;

/** Job 6: the OCSPTest load test against openssl's OCSP responder. */
public class OCSPLoadTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static OcspResponder responder;

    @BeforeClass
    public static void start() throws Exception {
        responder = new OcspResponder(tmp.newFolder("ocsp"));
    }

    @AfterClass
    public static void stop() throws Exception {
        responder.stop();
    }

    @Before
    public void resetCounters() {
        OCSPTest.nbtermine = 0;
        OCSPTest.nbtotal = 0;
    }

    private static String load(String url) {
        final String[] a = {"nbv=4", "nbt=3", "url=" + url, "ca=" + responder.caPem,
            "cert1=" + responder.goodPem, "cert2=" + responder.revokedPem, "nbms=5"};
        return Console.run(new Runnable() {
            public void run() {
                OCSPTest.main(a);
            }
        });
    }

    @Test
    public void allRequestsCounted() {
        String out = load(responder.url);
        assertTrue(out, out.contains("nbthreads=3"));
        assertTrue(out, out.contains("OK, 12 requests en "));
        assertTrue(out, out.contains("moyenne = "));
    }

    @Test
    public void failedSendsAreNotCounted() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String out = load("http://127.0.0.1:" + port + "/");
        assertTrue(out, out.contains("Erreur connexion au serveur"));
        assertTrue(out, out.contains("OK, 0 requests en "));
        assertTrue(out, !out.contains("moyenne"));
    }
}
