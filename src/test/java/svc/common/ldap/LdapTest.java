/*
 * Exercises Ldap against an in-process LdapServer on a free port, which reaches the code through
 * the svc.test.ldap.port system property set before any Ldap is built. One CA key pair and
 * certificate are made once per class, and each test opens its own connection and closes it
 * afterwards. Tests publish CA certificates with CRLs and ARLs and user certificates, read them
 * back through the get methods, and check that every level of the subject's name exists as an
 * entry under o=sampleorg. Certificates and CRLs are re-parsed before comparison so expected and
 * returned objects are read the same way.
 */
package svc.common.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.naming.directory.Attributes;

import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ldap.LdapServer;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.tools.NetManager;
import svc.testutil.TestPki;

/** Publishing in the directory stand-in started here, through Ldap() and the ldap.* settings. */
public class LdapTest {

	private static final String CA = "CN=my ca 1, O=Internet Widgits Pty Ltd, L=Paris, ST=Ile-de-France, C=FR";
	private static final String USER = "EMAILADDRESS=jean.dupont@example.fr, CN=Jean Dupont, OU=Ventes, "
			+ "O=Internet Widgits Pty Ltd, L=Paris, ST=Ile-de-France, C=FR";
	/**
	 * 86,400,000 ms, used for validity windows of one day either side of now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private static LdapServer server;
	private static KeyPair caKeys;
	private static X509Certificate caCert;
	private Ldap ldap;

	@BeforeClass
	public static void startDirectory() throws Exception {
		// Port 0 lets the server choose a free port, read back with getPort.
		server = new LdapServer(0);
		server.start();
		// Published before connect creates the first Ldap, so the connection goes to this server.
		System.setProperty("svc.test.ldap.port", String.valueOf(server.getPort()));
		caKeys = TestPki.newKeyPair();
		caCert = sun(TestPki.caCert(CA, caKeys));
	}

	@AfterClass
	public static void stopDirectory() {
		server.stop();
	}

	@Before
	public void connect() throws Exception {
		ldap = new Ldap();
		ldap.connect();
	}

	@After
	public void close() {
		ldap.close();
	}

	/** the certificate as the SUN factory gives it, as Ldap.main reads it */
	private static X509Certificate sun(X509Certificate c) throws Exception {
		// Re-encoding and parsing through the default X.509 factory gives the provider's own
		// certificate class, so list equality against certificates read back compares like with
		// like.
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(c.getEncoded()));
	}

	/**
	 * Signed by the class CA, valid for one day, with one entry per given serial, each revoked now
	 * with reason 1.
	 */
	private static X509CRL crl(BigInteger... revoked) throws Exception {
		Date now = new Date();
		X509V2CRLGenerator g = TestPki.crlGenerator(caCert, now, new Date(now.getTime() + DAY));
		for (BigInteger sn : revoked) {
			g.addCRLEntry(sn, now, 1);
		}
		byte[] der = TestPki.sign(g, caKeys.getPrivate()).getEncoded();
		// The signed DER is read back through LoadX509LargeCRL, so the test compares against a
		// parsed CRL rather than the generator's object.
		return (X509CRL) LoadX509LargeCRL.getCrl(new ByteArrayInputStream(der));
	}

	private X509Certificate user(BigInteger serial) throws Exception {
		Date now = new Date();
		// Valid from a day ago to a day ahead, with a fresh public key, issued and signed by the
		// class CA.
		return sun(TestPki.cert(USER, serial, new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
				TestPki.newKeyPair().getPublic(), caCert, caKeys.getPrivate(), false));
	}

	@Test
	public void publishesCaWithCrlAndReadsItBack() throws Exception {
		X509CRL crl = crl();
		// A CRL is given and no ARL.
		assertTrue(ldap.addCACertificate(caCert, crl, null));

		// Every ancestor from the country down to the CA's own entry must have been created.
		String[] levels = { "c=FR", "st=Ile-de-France,c=FR", "l=Paris,st=Ile-de-France,c=FR",
				"o=Internet Widgits Pty Ltd,l=Paris,st=Ile-de-France,c=FR",
				"cn=my ca 1,o=Internet Widgits Pty Ltd,l=Paris,st=Ile-de-France,c=FR" };
		for (String level : levels) {
			assertTrue(level, ldap.findEntry(level));
		}
		// Raw attribute reads need the directory suffix appended to the entry name.
		Attributes entry = ldap.getDirContext().getAttributes(levels[4] + ",o=sampleorg");
		assertTrue(entry.get("objectclass").contains("certificationAuthority"));

		X509CRL[] back = ldap.getCRLs(CA);
		assertEquals(1, back.length);
		assertEquals(caCert.getSubjectX500Principal(), back[0].getIssuerX500Principal());
		assertArrayEquals(crl.getEncoded(), back[0].getEncoded());
		assertEquals(0, ldap.getARLs(CA).length);
		assertEquals(0, ldap.getUserCertificates(CA).length);
		assertEquals(Arrays.asList(caCert), Arrays.asList(ldap.getCACertificates(CA)));

		// putCRL keeps only the new list; publishing the CA again refreshes it, certificate kept once
		X509CRL crl2 = crl(BigInteger.valueOf(7));
		ldap.putCRL(CA, crl2);
		assertArrayEquals(crl2.getEncoded(), ldap.getCRLs(CA)[0].getEncoded());
		X509CRL crl3 = crl(BigInteger.valueOf(7), BigInteger.valueOf(8));
		X509CRL arl = crl();
		// Republishing with both lists replaces the CRL and adds the ARL; the counts show nothing
		// was duplicated.
		assertTrue(ldap.addCACertificate(caCert, crl3, arl));
		assertArrayEquals(crl3.getEncoded(), ldap.getCRLs(CA)[0].getEncoded());
		assertArrayEquals(arl.getEncoded(), ldap.getARLs(CA)[0].getEncoded());
		assertEquals(1, ldap.getCACertificates(CA).length);
		assertEquals(1, ldap.getCRLs(CA).length);
	}

	@Test
	public void userCertificatesAddedOnceAndRemovedOneByOne() throws Exception {
		X509Certificate u1 = user(BigInteger.valueOf(101));
		X509Certificate u2 = user(BigInteger.valueOf(102));
		assertTrue(ldap.addCertificate(u1));
		// The e-mail RDN is not part of the entry name.
		String name = "cn=Jean Dupont,ou=Ventes,o=Internet Widgits Pty Ltd,l=Paris,st=Ile-de-France,c=FR";
		Attributes entry = ldap.getDirContext().getAttributes(name + ",o=sampleorg");
		assertTrue(entry.get("objectclass").contains("inetOrgPerson"));
		// The e-mail goes to mail; with no surname in the subject, sn gets a fixed text.
		assertEquals("jean.dupont@example.fr", entry.get("mail").get());
		assertEquals("Surname Unknown", entry.get("sn").get());

		// Adding the same certificate again still returns true but stores no second copy.
		assertTrue(ldap.addCertificate(u1));
		assertEquals(1, ldap.getUserCertificates(USER).length);
		assertTrue(ldap.addCertificate(u2));
		assertEquals(2, ldap.getUserCertificates(USER).length);
		entry = ldap.getDirContext().getAttributes(name + ",o=sampleorg");
		// mail and sn stay single-valued after further certificates are added.
		assertEquals(1, entry.get("mail").size());
		assertEquals(1, entry.get("sn").size());
		// a user entry holds no CRL and no CA certificate
		assertEquals(0, ldap.getCRLs(USER).length);
		assertEquals(0, ldap.getCACertificates(USER).length);

		// the issuer must match too: the right serial under another issuer removes nothing
		ldap.removeCertificate(USER, "101", "CN=other ca, C=FR");
		assertEquals(2, ldap.getUserCertificates(USER).length);
		ldap.removeCertificate(USER, "101", CA);
		assertEquals(Arrays.asList(u2), Arrays.asList(ldap.getUserCertificates(USER)));
		ldap.removeCertificate(USER, "102", CA);
		// Removing the last certificate removes the entry itself.
		assertFalse(ldap.findEntry(name));
		try {
			ldap.getCRLs(USER);
			fail("the entry is gone");
		} catch (Exception expected) {
			// The message starts with the method name and the LDAP form of the name.
			assertTrue(expected.getMessage().startsWith("getCRLs(cn=Jean Dupont,ou=Ventes,"));
		}
	}

	@Test
	public void domainsListTheCountries() throws Exception {
		KeyPair k = TestPki.newKeyPair();
		// Null CRL and ARL: the CA certificate is published alone.
		ldap.addCACertificate(sun(TestPki.caCert("CN=ca de, O=Beispiel, C=DE", k)), null, null);
		ldap.addCACertificate(caCert, null, null);
		// containsAll, so country entries left by other tests do not matter.
		assertTrue(ldap.getDomains().containsAll(Arrays.asList("DE", "FR")));
		assertTrue(ldap.findEntry("cn=ca de,o=Beispiel,c=DE"));
	}

	@Test
	public void netManagerChecksLdapAddressByConnecting() throws Exception {
		// A second server, so stopping it leaves the shared one running.
		LdapServer other = new LdapServer(0);
		other.start();
		String url = "ldap://localhost:" + other.getPort();
		try {
			assertTrue(NetManager.isValid(url));
		} finally {
			other.stop();
		}
		// Once stopped, the same address no longer answers and the check fails.
		assertFalse(NetManager.isValid(url));
		// the check's own Ldap leaves the root of this one alone
		assertTrue(ldap.addCACertificate(caCert, null, null));
	}
}
