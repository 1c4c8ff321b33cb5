/*
 * Exercises CRLControl's static checks and CRLIndirect's main and icrl row operations, using CRLs
 * built by CRLDataTest.crl over the tables that CRLDataTest.database fills. pki must run first
 * because those CRLs are signed with CA 3's key held in CRLDataTest.kp3. database resets the
 * tables before each test, so every test starts from CAs 1 to 3 and crl rows 1 to 6. Generator
 * hooks (CERT_ISSUER, FRESHEST, CRLDataTest.DELTA and idp) add the extensions whose presence
 * decides each check.
 */
package svc.crl2db;

import static org.junit.Assert.*;
import static svc.crl2db.CRLDataTest.crl;
import static svc.crl2db.CRLDataTest.idp;
import static svc.crl2db.CRLDataTest.rows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.function.Consumer;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ExtensionsGenerator;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import svc.testutil.TestDb;
import svc.testutil.TestPki;

/** CRLControl's checks; indirect CRLs (CRLIndirect main and the icrl table). */
public class CRLControlTest {

	/**
	 * CA 3's private key, taken again from kp3 before each test.
	 */
	private PrivateKey key;

	@BeforeClass
	public static void pki() throws Exception {
		CRLDataTest.pki();
	}

	@Before
	public void database() throws Exception {
		new CRLDataTest().database();
		key = CRLDataTest.kp3.getPrivate();
	}

	/** First entry with a certificateIssuer extension. */
	private static final Consumer<X509V2CRLGenerator> CERT_ISSUER = g -> {
		X509ExtensionsGenerator e = new X509ExtensionsGenerator();
		e.addExtension(X509Extensions.CertificateIssuer, true,
				new GeneralNames(new GeneralName(GeneralName.directoryName, "CN=Other CA")));
		g.addCRLEntry(BigInteger.ONE, CRLDataTest.REVOKED, e.generate());
	};

	/**
	 * Adds a non-critical FreshestCRL extension with one URI distribution point. On a delta CRL it
	 * makes checkTypeCRL refuse all three types.
	 */
	private static final Consumer<X509V2CRLGenerator> FRESHEST = g -> g.addExtension(X509Extensions.FreshestCRL, false,
			new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(new GeneralNames(
					new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1/delta.crl"))), null, null)}));

	@Test
	public void typeRules() throws Exception {
		long[] none = new long[0];
		X509CRL complete = crl(key, 1, none);
		X509CRL delta = crl(key, 1, none, CRLDataTest.DELTA);
		X509CRL deltaFreshest = crl(key, 1, none, CRLDataTest.DELTA, FRESHEST);
		X509CRL byReasons = crl(key, 1, none, idp(false, false, true, false));
		X509CRL userOnly = crl(key, 1, none, idp(true, false, false, false));
		X509CRL[] crls = {complete, delta, deltaFreshest, byReasons, userOnly};
		// C, P, D for each CRL above
		String expected = "TFF FFT FFF FTF TTF";
		StringBuilder got = new StringBuilder();
		for (X509CRL c : crls) {
			got.append(got.length() > 0 ? " " : "");
			for (String type : new String[] {"C", "P", "D"}) {
				got.append(CRLControl.checkTypeCRL(c, type) ? 'T' : 'F');
			}
		}
		assertEquals(expected, got.toString());
	}

	@Test
	public void versionSignatureAndNumber() throws Exception {
		X509CRL crl6 = crl(key, 6, new long[] {10, 1});
		assertTrue(CRLControl.checkVersionCRL(crl6, "V2"));
		assertFalse(CRLControl.checkVersionCRL(crl6, "V1"));
		// The signature is checked against the certificate of the given idca. CA 3 holds the
		// signing key, CA 1 was made with another key, and idca 9 has no row, so the last two give
		// false.
		assertTrue(CRLControl.verifySignatureCRL(crl6, 3));
		assertFalse(CRLControl.verifySignatureCRL(crl6, 1));
		assertFalse(CRLControl.verifySignatureCRL(crl6, 9));
		assertEquals(BigInteger.valueOf(6), CRLControl.getBigIntegerExtension(crl6, "2.5.29.20"));
		// verifyCRLNumber reads crl.crlnum of the row whose idcrl is the id it is given
		assertTrue(CRLControl.verifyCRLNumber(crl6, 3));
		// Once 5 is stored, number 6 still passes and 4 is refused, while 0 is accepted as well.
		CRLManager.updateCRL(3, null, null, null, "5");
		assertTrue(CRLControl.verifyCRLNumber(crl6, 3));
		assertFalse(CRLControl.verifyCRLNumber(crl(key, 4, new long[0]), 3));
		assertTrue(CRLControl.verifyCRLNumber(crl(key, 0, new long[0]), 3));
	}

	@Test
	public void extensionsAndLar() throws Exception {
		long[] one = {10, 1};
		// The expected array repeats idp's four arguments and ends with false. A CRL without an
		// IDP gives five false values.
		assertEquals("[true, false, true, true, false]",
				Arrays.toString(CRLControl.getIssuingDP(crl(key, 1, one, idp(true, false, true, true)))));
		assertEquals("[false, false, false, false, false]", Arrays.toString(CRLControl.getIssuingDP(crl(key, 1, one))));
		// True when an entry carries certificateIssuer, false for an entry without it, and also
		// true when the CRL has no entries at all.
		assertTrue(CRLControl.hasCertificateIssuer(crl(key, 1, new long[0], CERT_ISSUER)));
		assertFalse(CRLControl.hasCertificateIssuer(crl(key, 1, one)));
		assertTrue(CRLControl.hasCertificateIssuer(crl(key, 1, new long[0])));
		// isLAR accepts a CA-only IDP or no IDP, and refuses a user-only IDP.
		assertTrue(CRLControl.isLAR(crl(key, 1, one, idp(false, true, false, false))));
		assertFalse(CRLControl.isLAR(crl(key, 1, one, idp(true, false, false, false))));
		assertTrue(CRLControl.isLAR(crl(key, 1, one)));
	}

	@Test
	public void pathOfTheIssuer() throws Exception {
		// A trustable CA passes directly. Once trustable is N, it passes only when a validpath row
		// names it as idobject.
		assertTrue(CRLControl.verifyPathIssuer(3)); // trustable
		rows("update ca set trustable='N' where idca=3");
		assertFalse(CRLControl.verifyPathIssuer(3)); // no path in validpath
		rows("insert into validpath (idvp, version, idtrustdom, idobject, idissuer, isterminal) values ('1', 1, '1', 3, 3, 0)");
		assertTrue(CRLControl.verifyPathIssuer(3));
	}

	@Test
	public void indirectCrl() throws Exception {
		// The three CRLs are: an indirect IDP with a certificateIssuer entry, an indirect IDP with
		// an ordinary entry, and a certificateIssuer entry without the IDP. Only the first prints
		// true.
		assertEquals("true false false", isIndirect(crl(key, 1, new long[0], idp(false, false, false, true), CERT_ISSUER))
				+ " " + isIndirect(crl(key, 1, new long[] {10, 1}, idp(false, false, false, true)))
				+ " " + isIndirect(crl(key, 1, new long[0], CERT_ISSUER)));
		CRLIndirect icrl = new CRLIndirect(TestDb.connection());
		try {
			// isIndirectCRL counts by idcrl: 0 before the insert and 1 after. updateICRL, keyed by
			// idcrl 4, replaces the certificate issuer 1 with 2. deleteICRL brings the count back
			// to 0.
			assertEquals(0, icrl.isIndirectCRL(4));
			icrl.insertICRL(1, 3, 4);
			assertEquals(1, icrl.isIndirectCRL(4));
			icrl.updateICRL(2, 3, 4);
			assertEquals("2|3|4", rows("select idcertissuer, idcrlissuer, idcrl from icrl"));
			icrl.deleteICRL(4);
			assertEquals(0, icrl.isIndirectCRL(4));
		} finally {
			icrl.close();
		}
	}

	/** What CRLIndirect main prints for the CRL in a file. */
	private static String isIndirect(X509CRL crl) throws Exception {
		File f = TestPki.write(new File(System.getProperty("java.io.tmpdir"), "svc-db-test"), "icrl.der", crl.getEncoded());
		// System.out is swapped for a buffer and restored in finally even if main throws, so later
		// output is not captured.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			CRLIndirect.main(new String[] {f.getPath()});
		} finally {
			System.setOut(out);
			f.delete();
		}
		String s = buf.toString();
		// Takes the text after the last "isIndirect: " label, whose length is 12, up to the next
		// newline.
		int i = s.lastIndexOf("isIndirect: ");
		return s.substring(i + 12, s.indexOf('\n', i)).trim();
	}
}
