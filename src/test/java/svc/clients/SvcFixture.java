/*
 * Sets up the shared environment for the client load tests. It resets the test database and
 * installs the responder key. It then issues a CA and four end-entity certificates, and records
 * that CA and one revoked serial in the database. Last, it starts an SvcServer on a free port and
 * points ClientSvc at it. The steps run in that order because the CA row and revocation line need
 * the reset database, and the port is only known once the server has started. Holders keep the
 * instance and call stop when they are done.
 */
package svc.clients;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;
import java.util.ListResourceBundle;

import stubs.svcserver.SvcServer;
import svc.crl2db.CAManager;
import svc.crl2db.CRLData;
import svc.crl2db.CRLManager;
import svc.testutil.TestDb;
import svc.testutil.TestPki;
import svc.testutil.TestResponderKey;

/** Fresh test database with one CA (and a revoked serial), the responder key, the SVC stand-in. */
final class SvcFixture {

    /**
     * Milliseconds in one day, used to place each validity window relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Certificates built in the constructor; ca is the only issuer written to the database.
     */
    X509Certificate ca;
    X509Certificate good;
    X509Certificate expired;
    X509Certificate revoked;
    X509Certificate unknownCa;
    SvcServer server;
    String url;

    SvcFixture() throws Exception {
        TestDb.reset();
        TestResponderKey.install();
        Date now = new Date();
        KeyPair caKp = TestPki.newKeyPair();
        ca = TestPki.caCert("CN=AC Test SVC,O=Test,C=FR", caKp);
        KeyPair kp = TestPki.newKeyPair();
        // good, expired and revoked share one key pair and are all signed by ca; they differ only
        // by serial (10, 11, 12) and validity, and expired ended 10 days ago.
        good = TestPki.cert("CN=good,O=Test,C=FR", BigInteger.valueOf(10), new Date(now.getTime() - DAY),
                new Date(now.getTime() + 365 * DAY), kp.getPublic(), ca, caKp.getPrivate(), false);
        expired = TestPki.cert("CN=expired,O=Test,C=FR", BigInteger.valueOf(11), new Date(now.getTime() - 20 * DAY),
                new Date(now.getTime() - 10 * DAY), kp.getPublic(), ca, caKp.getPrivate(), false);
        revoked = TestPki.cert("CN=revoked,O=Test,C=FR", BigInteger.valueOf(12), new Date(now.getTime() - DAY),
                new Date(now.getTime() + 365 * DAY), kp.getPublic(), ca, caKp.getPrivate(), false);
        // unknownCa is issued by a second CA that is never stored, so its issuer is absent from
        // the database.
        KeyPair otherKp = TestPki.newKeyPair();
        X509Certificate other = TestPki.caCert("CN=AC Inconnue,O=Test,C=FR", otherKp);
        unknownCa = TestPki.cert("CN=unknown,O=Test,C=FR", BigInteger.valueOf(13), new Date(now.getTime() - DAY),
                new Date(now.getTime() + 365 * DAY), kp.getPublic(), other, otherKp.getPrivate(), false);

        Connection con = TestDb.connection();
        // CAManager takes the codec certificate type, so the JDK encoding is parsed again; the
        // returned row id ties the CRL and the revocation line to this CA.
        int idca = new CAManager(con).putCA(new codec.x509.X509Certificate(new ByteArrayInputStream(ca.getEncoded())), 1, "")
                .getIdca();
        CRLManager crlManager = new CRLManager(con);
        int idcrl = crlManager.insertCRL(idca, "http://127.0.0.1/ac.crl", "V2", "C", "C", 24);
        // The revocation table for this CA must exist before insertRevoline writes serial 12 into
        // it.
        CRLData.createRevoline(idca);
        crlManager.insertRevoline(idca, idcrl, revoked.getSerialNumber().toString(), new Timestamp(now.getTime()), "1");
        con.close();

        // Port 0 lets the server choose a free port, which getPort reads back after start.
        server = new SvcServer(0);
        server.start();
        // url is the address the load clients are sent to, both through ClientSvc and as a
        // command-line argument.
        url = "http://127.0.0.1:" + server.getPort() + "/svc";
        clientSvcUrl(url);
    }

    void stop() {
        server.stop();
    }

    /** Points ClientSvc's settings (read once from clientSvc.properties) at the test server. */
    static void clientSvcUrl(final String url) throws Exception {
        // The settings bundle is replaced by a one-entry bundle holding url, and the separately
        // held urlServer field is set to the same value.
        Field props = ClientSvc.class.getDeclaredField("props");
        props.setAccessible(true);
        props.set(null, new ListResourceBundle() {
            protected Object[][] getContents() {
                return new Object[][] { { "url", url } };
            }
        });
        Field urlServer = ClientSvc.class.getDeclaredField("urlServer");
        urlServer.setAccessible(true);
        urlServer.set(null, url);
    }


    /**
     * Writes cert as a PEM CERTIFICATE block, encoded in US-ASCII, under name in dir and returns
     * the file.
     */
    static File pem(File dir, String name, X509Certificate cert) throws Exception {
        return TestPki.write(dir, name, TestPki.pem("CERTIFICATE", cert.getEncoded()).getBytes(StandardCharsets.US_ASCII));
    }
}
