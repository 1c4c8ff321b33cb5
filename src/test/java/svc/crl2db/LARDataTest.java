/*
 * Builds once per class a four-CA hierarchy with one crl row each, validpath rows, administrator
 * rows and a root CRL that revokes the sub-CA's serial. It then checks that LARData.processLAR
 * revokes the sub-CA and its own sub-CA, stops their polling and sends an alarm, and that
 * EmailAlarm mails only eligible administrators. A GreenMail server on a free port receives the
 * log4j SMTP appender's mail. It is purged before each test and stopped after the class. The
 * database is not reset between tests, so they share this state.
 */
package svc.crl2db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.net.SMTPAppender;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import svc.common.largecrl.asn1.x509.X509LargeCRLObject;
import svc.common.tools.EmailAlarm;
import svc.testutil.TestDb;
import svc.testutil.TestPki;

/** A CA found revoked in a CRL, and the e-mail alarm to the administrators. */
public class LARDataTest {

    private static final long DAY = 86400000L;
    // idca given by CAManager.putCA, idcrl by CRLManager.insertCRL (one CRL per CA, same order)
    private static final int ROOT = 1, SUB = 2, SUBSUB = 3, OTHER = 4;
    private static GreenMail mail;
    private static X509LargeCRLObject rootCrl;

    @BeforeClass
    public static void setUp() throws Exception {
        // the trap is only logged (snmp.active=false)
        System.setProperty("svc.test.snmp.active", "false");
        System.setProperty("svc.test.snmp.port", "1162");
        // Port 0 lets the system pick a free port, which is released at once for GreenMail to
        // bind.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        ((SMTPAppender) Logger.getLogger("EMAIL").getAppender("SMTP")).setSMTPPort(port);

        TestDb.reset();
        Date now = new Date();
        // Certificates run from one day before now to one year after.
        Date from = new Date(now.getTime() - DAY), to = new Date(now.getTime() + 365 * DAY);
        KeyPair rk = TestPki.newKeyPair(), sk = TestPki.newKeyPair(), k = TestPki.newKeyPair();
        X509Certificate root = TestPki.caCert("CN=Root,O=Test,C=FR", rk);
        X509Certificate sub = TestPki.cert("CN=Sub,O=Test,C=FR", BigInteger.valueOf(11), from, to, sk.getPublic(), root, rk.getPrivate(), true);
        X509Certificate[] certs = {root, sub,
            TestPki.cert("CN=SubSub,O=Test,C=FR", BigInteger.valueOf(12), from, to, k.getPublic(), sub, sk.getPrivate(), true),
            TestPki.cert("CN=Other,O=Test,C=FR", BigInteger.valueOf(13), from, to, k.getPublic(), root, rk.getPrivate(), true)};
        Connection c = TestDb.connection();
        CAManager cam = new CAManager(c);
        CRLManager crlm = new CRLManager(c);
        PreparedStatement ps = c.prepareStatement(
                "insert into validpath (idvp, version, idtrustdom, idobject, idissuer, isterminal) values ('1', 1, '1', ?, ?, ?)");
        // issuer[i] is the idissuer of CA i+1's validpath row. Only Sub's row is non-terminal.
        int[] issuer = {ROOT, ROOT, SUB, ROOT};
        for (int i = 0; i < certs.length; i++) {
            cam.putCA(new codec.x509.X509Certificate(new ByteArrayInputStream(certs[i].getEncoded())), 1, "");
            int idcrl = crlm.insertCRL(i + 1, "http://127.0.0.1/" + (i + 1) + ".crl", "V2", certs[i].getSubjectDN().toString(), "C", 24);
            CRLManager.updateCRL(idcrl, new Timestamp(now.getTime()), new Timestamp(to.getTime()), new Timestamp(to.getTime()), "1");
            ps.setInt(1, i + 1);
            ps.setInt(2, issuer[i]);
            ps.setInt(3, i == 1 ? 0 : 1);
            ps.executeUpdate();
        }
        ps.close();
        // Only the first two rows are active and want mail. The others are inactive, opt out, or
        // have no address.
        String[][] admins = {{"a@test.local", "A", "Y"}, {"b@test.local", "A", "Y"},
            {"off@test.local", "I", "Y"}, {"nomail@test.local", "A", "N"}, {null, "A", "Y"}};
        ps = c.prepareStatement("insert into admusr (email, state, receivesemails) values (?, ?, ?)");
        for (String[] a : admins) {
            ps.setString(1, a[0]);
            ps.setString(2, a[1]);
            ps.setString(3, a[2]);
            ps.executeUpdate();
        }
        ps.close();
        cam.close();

        // the root's CRL (idcrl 1) revokes the sub-CA's serial; its lines are imported the way
        // checkCertInCrl reads them, in revoline_<idca of the sub-CA>
        X509V2CRLGenerator g = TestPki.crlGenerator(root, now, to);
        // Serial 11 is Sub's certificate. Serial 500 matches no CA.
        g.addCRLEntry(BigInteger.valueOf(11), from, 1);
        g.addCRLEntry(BigInteger.valueOf(500), from, 1);
        rootCrl = new X509LargeCRLObject(TestPki.sign(g, rk.getPrivate()).getEncoded());
        // The lines are imported under idcrl 1 with Root as issuer.
        assertTrue(CRLData.importCRL(rootCrl, SUB, 1, "lartest", ROOT));
    }

    @AfterClass
    public static void tearDown() {
        mail.stop();
    }

    @Before
    public void purge() throws Exception {
        mail.purgeEmailFromAllMailboxes();
    }

    @Test
    public void revokedSubCaAndItsSubCasAreRevokedWithAlarm() throws Exception {
        // idcrl 2 holds no line, idca 99 has no ca row: nothing changes
        assertFalse(LARData.processLAR(ROOT, 2, rootCrl));
        assertFalse(LARData.processLAR(99, 1, rootCrl));
        assertEquals("V,V,V,V", column("select larstatus from ca order by idca"));
        assertEquals(0, mail.getReceivedMessages().length);

        // With idcrl 1, Sub's serial is found. Sub and SubSub, whose validpath issuer is Sub, get
        // larstatus R and status E, and their crl rows stop polling. Root and Other keep V and
        // keep polling.
        assertTrue(LARData.processLAR(ROOT, 1, rootCrl));
        assertEquals("V,R,R,V", column("select larstatus from ca order by idca"));
        assertEquals("E,E", column("select status from ca where idca in (2, 3) order by idca"));
        assertEquals("1,4", column("select idcrl from crl where nextpoll is not null order by idcrl"));

        // Two messages are expected, one per eligible recipient. Subject and body are read from
        // the first.
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("[SVC niveau 2] CRLProcess: revocation d'une AC", m.getSubject());
        String body = ((Multipart) m.getContent()).getBodyPart(0).getContent().toString();
        assertTrue(body, body.contains("idca=" + SUB));
    }

    @Test
    public void alarmGoesToActiveAdminsWhoWantMail() throws Exception {
        EmailAlarm.setRecipientLog4j();
        // a look-up that fails keeps the recipients read before
        CRLDataTest.rows("alter table admusr rename column receivesemails to receivesemails_off");
        try {
            EmailAlarm.setRecipientLog4j();
        } finally {
            CRLDataTest.rows("alter table admusr rename column receivesemails_off to receivesemails");
        }
        EmailAlarm.setSubjectLog4j("[SVC] test alarme");
        // An error on the EMAIL logger makes the SMTP appender send mail. GreenMail stores one
        // copy per recipient, and each lists both addresses.
        Logger.getLogger("EMAIL").error("alarme de test");
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("[SVC] test alarme", m.getSubject());
        assertEquals("[a@test.local, b@test.local]", Arrays.toString(m.getRecipients(Message.RecipientType.TO)));
        assertEquals(2, mail.getReceivedMessages().length);
    }

    /**
     * Like CRLDataTest.rows, but for one column, joined by commas and read through executeQuery.
     */
    private static String column(String sql) throws Exception {
        Connection c = TestDb.connection();
        try {
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return sb.toString();
        } finally {
            c.close();
        }
    }
}
