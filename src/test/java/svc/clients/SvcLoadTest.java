/*
 * Runs the three SVC load clients against the fixture server. SVCTest and
 * SVCTestMultipleCertificates run in this JVM; their console output is captured and checked for
 * request counts and the absence of "Erreur". SVCInjector loops without end, so it runs as a child
 * JVM that is killed after six seconds. One fixture serves the whole class and is stopped
 * afterwards. The certs folder holds the good, revoked and expired PEM files.
 */
package svc.clients;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import svc.testutil.Console;

/** The SVC load programs against the SVC server stand-in. */
public class SvcLoadTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static SvcFixture fx;
    private static File cert1;
    private static File cert2;

    @BeforeClass
    public static void setUp() throws Exception {
        fx = new SvcFixture();
        // newFolder creates certs; the next two calls reach the same folder by path, because
        // newFolder throws when the folder already exists.
        cert1 = SvcFixture.pem(tmp.newFolder("certs"), "good.pem", fx.good);
        cert2 = SvcFixture.pem(new File(tmp.getRoot(), "certs"), "revoked.pem", fx.revoked);
        SvcFixture.pem(new File(tmp.getRoot(), "certs"), "expired.pem", fx.expired);
    }

    @AfterClass
    public static void tearDown() {
        fx.stop();
    }

    @Test
    public void svcTestSendsNbvTimesNbtRequests() {
        // These counters are static and would carry over from earlier runs, so they are zeroed
        // before main is called.
        SVCTest.nbtotal = 0;
        SVCTest.nbtermine = 0;
        String out = Console.run(new Runnable() {
            public void run() {
                SVCTest.main(new String[] { "nbv=3", "nbt=2", "dc=dc1", "pv=pv1", "cert1=" + cert1,
                        "cert2=" + cert2, "nbms=5" });
            }
        });
        assertTrue(out, out.contains("Nombre de ms par requete pour le client thread_1:"));
        // With nbv=3 and nbt=2 the expected total is 3 × 2 = 6 requests.
        assertTrue(out, out.contains("OK, 6 requests en "));
        assertFalse(out, out.contains("Erreur"));
    }

    @Test
    public void svcTestMultipleCertificatesWalksTheFolder() {
        SVCTestMultipleCertificates.nbtotal = 0;
        SVCTestMultipleCertificates.nbtermine = 0;
        final String dir = new File(tmp.getRoot(), "certs").getPath();
        String out = Console.run(new Runnable() {
            public void run() {
                SVCTestMultipleCertificates.main(new String[] { "nbv=4", "nbt=2", "dc=dc1", "pv=pv1",
                        "repcert=" + dir, "nbms=5" });
            }
        });
        // The folder holds three PEM files (good, revoked, expired), so the walk must load 3.
        assertTrue(out, out.contains("Chargement des certificats: 3 OK."));
        // With nbv=4 and nbt=2 the expected total is 4 × 2 = 8 requests.
        assertTrue(out, out.contains("OK, 8 requests en "));
        assertFalse(out, out.contains("Erreur"));

        // A second run on a missing subfolder must report that path in its error line.
        out = Console.run(new Runnable() {
            public void run() {
                SVCTestMultipleCertificates.main(new String[] { "nbv=4", "nbt=2", "dc=dc1", "pv=pv1",
                        "repcert=" + dir + "/absent", "nbms=5" });
            }
        });
        assertTrue(out, out.contains("Erreur: " + dir + "/absent : mauvais r"));
    }

    /** SVCInjector never ends on its own: it runs in its own JVM, stopped after a few seconds. */
    @Test
    public void svcInjectorSendsUntilStopped() throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The child gets this JVM's options and class path, so it loads the same classes and
        // system properties.
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("svc.clients.SVCInjector");
        for (String a : new String[] { "nbt=2", "url=" + fx.url, "dc=dc1", "pv=pv1", "cert1=" + cert1,
                "cert2=" + cert2, "nbms=20" })
            cmd.add(a);
        // stdout and stderr are merged into a file, which is read only after the process has
        // ended.
        File log = new File(tmp.getRoot(), "injector.out");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // A false result from waitFor means the injector was still running after 6 seconds,
            // which is the expected case.
            assertFalse("SVCInjector ended by itself", p.waitFor(6, TimeUnit.SECONDS));
        } finally {
            p.destroy(); // SIGTERM: the JVM flushes the dots it printed
            p.waitFor();
        }
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        System.out.print(out);
        // The injector echoes its settings; this line proves the url= argument was taken.
        assertTrue(out, out.contains("url      =" + fx.url));
        // a dot for every tenth request
        assertTrue(out, out.substring(out.indexOf("nbms")).replaceAll("[^.]", "").length() >= 3);
        assertFalse(out, out.contains("Erreur"));
    }
}
