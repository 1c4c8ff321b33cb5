/*
 * Installs a CA from a PEM file through CAManager.main before every test, after TestDb.reset has
 * emptied the tables, so idca 1 is always the only CA. The tests then check the ca and hashca rows
 * that main writes and that a second run adds nothing. They also check look-ups by DN, by id and
 * by a hashed CertID, and status updates. The key pair, certificate and PEM file are made once per
 * class and deleted afterwards.
 */
package svc.crl2db;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.KeyPair;
import java.sql.Connection;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import codec.ocsp.CertID;
import svc.testutil.TestDb;
import svc.testutil.TestPki;

/** CAManager installs a CA (ca and hashca rows) and answers look-ups from them. */
public class CAManagerTest {

	private static final String DN = "CN=Test CA, O=Demo, C=FR";
	private static KeyPair kp;
	private static java.security.cert.X509Certificate ca;
	private static File pem;

	@BeforeClass
	public static void pki() throws Exception {
		kp = TestPki.newKeyPair();
		ca = TestPki.caCert(DN, kp);
		pem = TestPki.write(new File(System.getProperty("java.io.tmpdir"), "svc-db-test"), "ca.pem",
				TestPki.pem("CERTIFICATE", ca.getEncoded()).getBytes("US-ASCII"));
	}

	@AfterClass
	public static void clean() {
		pem.delete();
	}

	@Before
	public void install() throws Exception {
		TestDb.reset();
		CAManager.main(new String[] {pem.getPath()});
	}

	@Test
	public void mainWritesCaAndHashesOnce() throws Exception {
		// The DN is stored lower-cased. The same CA gets one hashca row per algorithm, MD5 and
		// SHA1.
		assertEquals("1|cn=test ca, o=demo, c=fr|A|V|Y|Y|N|1|1",
				CRLDataTest.rows("select idca, dn, status, larstatus, root, trustable, iscrlpublisher, idpol, certnum from ca"));
		assertEquals("1|MD5,1|SHA1", CRLDataTest.rows("select idca, algo from hashca order by algo"));
		CAManager.main(new String[] {pem.getPath()}); // CA existe deja
		assertEquals("1", CRLDataTest.rows("select count(*) from ca"));
		assertEquals("2", CRLDataTest.rows("select count(*) from hashca"));
	}

	@Test
	public void lookUps() throws Exception {
		assertEquals("1", CAManager.getCaID(DN));
		// An unknown DN yields null, not an empty string.
		assertNull(CAManager.getCaID("CN=Other"));
		assertArrayEquals(ca.getEncoded(), CAManager.getCACertificateFromDB(DN).getEncoded());
		Connection c = TestDb.connection();
		try {
			assertArrayEquals(ca.getEncoded(), CAManager.getCertificateCA(c, 1).getEncoded());
			// No ca row has idca 2, so null comes back.
			assertNull(CAManager.getCertificateCA(c, 2));
		} finally {
			c.close();
		}
		Date now = new Date();
		java.security.cert.X509Certificate user = TestPki.cert("CN=user", BigInteger.TEN, now,
				new Date(now.getTime() + 86400000L), TestPki.newKeyPair().getPublic(), ca, kp.getPrivate(), false);
		// the stand-in builds a CertID only for its OCSP request/response (package-private)
		Method of = CertID.class.getDeclaredMethod("of", java.security.cert.X509Certificate.class,
				java.security.cert.X509Certificate.class);
		of.setAccessible(true);
		assertEquals("1", CAManager.getIssuerCaIdfromHashCATable((CertID) of.invoke(null, user, ca)));
		// With subject and issuer swapped, the issuer hashes match no hashca row. The look-up then
		// returns an empty string rather than null.
		assertEquals("", CAManager.getIssuerCaIdfromHashCATable((CertID) of.invoke(null, ca, user)));
	}

	@Test
	public void statusUpdates() throws Exception {
		CAManager m = new CAManager(TestDb.connection());
		try {
			assertTrue(m.updateStatusCA(1, "E"));
			assertTrue(m.setRevokedLarStatusCA(1));
			assertEquals("E|R", CRLDataTest.rows("select status, larstatus from ca"));
			try {
				// Updating an absent CA throws CAProcessException instead of returning false.
				m.updateStatusCA(9, "E");
				fail("CA 9 absente");
			} catch (CAProcessException expected) {
			}
			// An unset hascrlpublisher reads as -1. After it is set to 5, the reverse look-up from
			// publisher 5 finds CA 1.
			assertEquals(-1, m.hasCrlPublisher(1));
			CRLDataTest.rows("update ca set hascrlpublisher=5 where idca=1");
			assertEquals(5, m.hasCrlPublisher(1));
			assertEquals(1, m.giveAssociatedCAfromCrlPublisher(5));
		} finally {
			m.close();
		}
	}
}
