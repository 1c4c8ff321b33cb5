/*
 * Tests CRL download through NetManager against two in-process HTTP servers, one serving fixed
 * bodies and one acting as a recording forward proxy. Class setup resets the test database, writes
 * the crlsize limit into svcparam, clears EnvironmentFromDB's cached instance so the limit is read
 * again, and builds a small and a large CRL on either side of that limit. Tests cover DER and PEM
 * parsing, the error messages for size, HTTP, content and connection failures, proxy use switched
 * by svc.test.download.proxy and skipped for excluded hosts, the isValid address check, and
 * writing and deleting a stored CRL file.
 */
package svc.common.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import svc.common.environment.EnvironmentFromDB;
import svc.crl2db.CRLProcessException;
import svc.testutil.TestDb;
import svc.testutil.TestPki;

/** CRL download (size limit, errors, proxy rules), address check, stored files. */
public class NetManagerTest {

    /**
     * Byte limit written to svcparam; the one-entry CRL fits under it and the hundred-entry one
     * does not.
     */
    private static final long CRLSIZE = 2000;
    private static HttpServer server;
    private static HttpServer proxy;
    /**
     * Written on the proxy's handler thread and read by the tests, hence synchronized.
     */
    private static final List<String> proxied = Collections.synchronizedList(new ArrayList<String>());
    private static String base;
    private static byte[] der;

    @BeforeClass
    public static void setUp() throws Exception {
        // Proxy off by default; only proxyUsedUnlessHostExcluded turns it on, and it turns it off
        // again.
        System.setProperty("svc.test.download.proxy", "false");
        TestDb.reset();
        Connection c = TestDb.connection();
        PreparedStatement ps = c.prepareStatement("update svcparam set crlsize = ?");
        ps.setLong(1, CRLSIZE);
        ps.executeUpdate();
        ps.close();
        c.close();
        // Forgets the cached settings, so the new crlsize is read on the next use.
        resetEnvironmentFromDB();

        KeyPair kp = TestPki.newKeyPair();
        X509Certificate ca = TestPki.caCert("CN=Net CA,O=Test,C=FR", kp);
        Date now = new Date();
        der = crl(ca, kp, now, 1).getEncoded();
        byte[] big = crl(ca, kp, now, 100).getEncoded();
        // The size test proves nothing unless the two CRLs straddle the limit.
        assertTrue(der.length < CRLSIZE && big.length > CRLSIZE);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/crl.der", der);
        // The same CRL as PEM text.
        serve("/crl.pem", TestPki.pem("X509 CRL", der).getBytes("US-ASCII"));
        serve("/big.crl", big);
        serve("/text.crl", "<html>no crl here</html>\n".getBytes("US-ASCII"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // a proxy that records the address asked for and forwards the request
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", (HttpExchange ex) -> {
            proxied.add(ex.getRequestURI().toString());
            // A forward proxy receives the absolute URL as its request URI, so it can open it
            // directly; NO_PROXY keeps this request from being proxied again.
            HttpURLConnection up = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            int code = up.getResponseCode();
            // Error bodies come from getErrorStream, which can be null; that gives an empty body.
            InputStream in = code < 400 ? up.getInputStream() : up.getErrorStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            // A length of -1 tells HttpServer no body follows.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        System.setProperty("svc.test.proxy.port", String.valueOf(proxy.getAddress().getPort()));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop(0);
        proxy.stop(0);
        // Leaves the proxy off and the settings reloadable for any later test class.
        System.setProperty("svc.test.download.proxy", "false");
        resetEnvironmentFromDB();
    }

    private static void resetEnvironmentFromDB() throws Exception {
        // Nulling the private static env makes the next getInstance build a fresh instance.
        Field f = EnvironmentFromDB.class.getDeclaredField("env");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static X509CRL crl(X509Certificate ca, KeyPair kp, Date now, int entries) throws Exception {
        X509V2CRLGenerator g = TestPki.crlGenerator(ca, now, new Date(now.getTime() + 86400000L));
        for (int i = 0; i < entries; i++) {
            // Serials from 1000 upward, each revoked now with reason 1; more entries give a larger
            // DER.
            g.addCRLEntry(BigInteger.valueOf(1000 + i), now, 1);
        }
        return TestPki.sign(g, kp.getPrivate());
    }

    private static void serve(String path, final byte[] body) {
        server.createContext(path, (HttpExchange ex) -> {
            // Each registered path answers 200 with its fixed body; unregistered paths get
            // HttpServer's 404.
            ex.sendResponseHeaders(200, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            ex.close();
        });
    }

    @Test
    public void downloadsDerAndPemCrl() throws Exception {
        assertArrayEquals(der, NetManager.getCRLFromHTTP(base + "/crl.der").getEncoded());
        assertArrayEquals(der, NetManager.getCRLFromHTTP(base + "/crl.pem").getEncoded());
    }

    @Test
    public void sizeLimitReadAgainAfterDatabaseError() throws Exception {
        // a value the driver cannot read makes the read of svcparam fail
        execute("alter table svcparam add column broken java_object default X'00' first");
        resetEnvironmentFromDB();
        try {
            // The read of svcparam fails here, yet getInstance returns normally; after the column
            // is dropped, the next call must read the limit again rather than keep the failed
            // result.
            EnvironmentFromDB.getInstance();
        } finally {
            execute("alter table svcparam drop column broken");
        }
        assertEquals(CRLSIZE, EnvironmentFromDB.getInstance().getCrlsize());
    }

    private static void execute(String sql) throws Exception {
        Connection c = TestDb.connection();
        try {
            c.createStatement().execute(sql);
        } finally {
            c.close();
        }
    }

    @Test
    public void downloadErrors() throws Exception {
        int dead;
        // Binding port 0 and closing at once gives a port with no listener.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        dead = s.getLocalPort();
        s.close();
        // Each URL with the exact message expected: too large and non-CRL content both give
        // ERROR_CRL, a 404 gives ERROR_SERVER, a closed port gives ERROR_CONNECTION.
        String[][] cases = {
            {base + "/big.crl", NetManager.ERROR_CRL},
            {base + "/missing.crl", NetManager.ERROR_SERVER},
            {base + "/text.crl", NetManager.ERROR_CRL},
            {"http://127.0.0.1:" + dead + "/a.crl", NetManager.ERROR_CONNECTION},
        };
        for (String[] c : cases) {
            try {
                NetManager.getCRLFromHTTP(c[0]);
                fail(c[0]);
            } catch (CRLProcessException e) {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
    }

    @Test
    public void proxyUsedUnlessHostExcluded() throws Exception {
        System.setProperty("svc.test.download.proxy", "true");
        try {
            proxied.clear();
            String viaProxy = "http://localhost:" + server.getAddress().getPort() + "/crl.der";
            assertArrayEquals(der, NetManager.getCRLFromHTTP(viaProxy).getEncoded());
            assertEquals(1, proxied.size());
            // The proxy saw the full absolute URL.
            assertEquals(viaProxy, proxied.get(0));
            // 127.0.0.1 is in proxy.exclude: straight to the server
            assertArrayEquals(der, NetManager.getCRLFromHTTP(base + "/crl.der").getEncoded());
            // The count is unchanged, so the second download bypassed the proxy.
            assertEquals(1, proxied.size());
        } finally {
            System.setProperty("svc.test.download.proxy", "false");
        }
    }

    @Test
    public void isValidOnlyForReachableHttpAnswering2xx() {
        assertTrue(NetManager.isValid(base + "/crl.der"));
        assertFalse(NetManager.isValid(base + "/missing.crl"));
        // A malformed URL and a non-HTTP scheme both give false rather than an exception.
        assertFalse(NetManager.isValid("http:/"));
        assertFalse(NetManager.isValid("ftp://127.0.0.1/crl.der"));
    }

    @Test
    public void storesAndDeletesCrlFile() throws Exception {
        String name = NetManager.storeCrl(7, der);
        // The name is id and the number passed, then eight date and six time digits; the file is
        // written in the temp directory.
        assertTrue(name, name.matches("id7_\\d{8}_\\d{6}\\.crl"));
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        assertArrayEquals(der, Files.readAllBytes(f.toPath()));
        NetManager.deleteCrl(f);
        assertFalse(f.exists());
    }
}
