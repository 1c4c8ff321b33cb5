/*
 * Holds fixtures the other crl2db tests reuse: three CAs, six crl rows, CRL construction and a
 * query-to-text helper. It also checks how CRLData.main and importCRLFile write revocation lines
 * into revoline_3, history into hcrl and numbers back into the crl row. pki must run before
 * database because CA 3's certificate and key feed both its ca row and the CRL signer. database
 * resets the tables before every test.
 */
package svc.crl2db;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.function.Consumer;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import svc.common.environment.Environment;
import svc.common.largecrl.asn1.x509.X509LargeCRLObject;
import svc.testutil.TestDb;
import svc.testutil.TestPki;

/** CRLData imports complete, newer complete, delta, partial and empty CRLs into revoline_3. */
public class CRLDataTest {

	/**
	 * Revocation date of every generated entry. It is also compared with the stored revodate.
	 */
	static final Date REVOKED = new Date(1704110400000L);
	static KeyPair kp3;
	/**
	 * Key pair for CAs 1 and 2, and for CRLs that must fail the check against CA 3.
	 */
	static KeyPair other;
	static X509Certificate ca3;

	/**
	 * Critical DeltaCRLIndicator with base number 1, which later shows up as hcrl.basenum.
	 */
	static final Consumer<X509V2CRLGenerator> DELTA = g -> g.addExtension(X509Extensions.DeltaCRLIndicator, true,
			new CRLNumber(BigInteger.ONE));

	/**
	 * Critical IssuingDistributionPoint. someReasons limits it to keyCompromise, and the
	 * attribute-certificate flag is always false.
	 */
	static Consumer<X509V2CRLGenerator> idp(boolean user, boolean ca, boolean someReasons, boolean indirect) {
		return g -> g.addExtension(X509Extensions.IssuingDistributionPoint, true, new IssuingDistributionPoint(null,
				user, ca, someReasons ? new ReasonFlags(ReasonFlags.KEY_COMPROMISE) : null, indirect, false));
	}

	@BeforeClass
	public static void pki() throws Exception {
		kp3 = TestPki.newKeyPair();
		other = TestPki.newKeyPair();
		ca3 = TestPki.caCert("CN=CA 3, O=Demo, C=FR", kp3);
	}

	/** CAs 1, 2, 3 (3 signs the CRLs); crl rows 1-3 type C, 4 C, 5 P, 6 D, all but 1-2 issued by CA 3. */
	@Before
	public void database() throws Exception {
		TestDb.reset();
		CAManager cam = new CAManager(TestDb.connection());
		for (int i = 1; i <= 3; i++) {
			// Only CA 3 uses ca3, so CRLs signed with kp3 verify against it. CAs 1 and 2 share the
			// other key under their own names.
			X509Certificate c = i == 3 ? ca3 : TestPki.caCert("CN=CA " + i, other);
			cam.putCA(CAManager.generateX509FromBytes(c.getEncoded()), 1, "");
		}
		cam.close();
		CRLManager crlm = new CRLManager(TestDb.connection());
		String[] types = {"C", "C", "C", "C", "P", "D"};
		for (int i = 1; i <= types.length; i++) {
			// Rows 1 and 2 belong to CAs 1 and 2, and rows 3 to 6 to CA 3. Row i gets types[i - 1]
			// and a validity of 24.
			crlm.insertCRL(i < 3 ? i : 3, "http://127.0.0.1/crl" + i, "V2", "", types[i - 1], 24);
		}
		crlm.close();
	}

	/** A CRL of CA 3's name, signed by key; entries are serial, reason pairs (reason 0: no extension). */
	@SafeVarargs
	static X509LargeCRLObject crl(PrivateKey key, int number, long[] entries, Consumer<X509V2CRLGenerator>... extras)
			throws Exception {
		// Truncates the current time to whole seconds. The CRL runs seven days from then.
		long now = System.currentTimeMillis() / 1000 * 1000;
		X509V2CRLGenerator g = TestPki.crlGenerator(ca3, new Date(now), new Date(now + 7 * 86400000L));
		g.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(number)));
		// Reads entries as serial, reason pairs, so the array length must be even.
		for (int i = 0; i < entries.length; i += 2) {
			g.addCRLEntry(BigInteger.valueOf(entries[i]), REVOKED, (int) entries[i + 1]);
		}
		for (Consumer<X509V2CRLGenerator> e : extras) {
			e.accept(g);
		}
		// Signed with the key passed in, which need not be CA 3's, so signature checks can be made
		// to fail. The result is re-encoded into X509LargeCRLObject for the import code.
		return new X509LargeCRLObject(TestPki.sign(g, key).getEncoded());
	}

	/** Runs sql; a query's rows come back as "a|b,c|d". */
	static String rows(String sql) throws Exception {
		Connection c = TestDb.connection();
		try {
			Statement st = c.createStatement();
			// execute returns false for updates and DDL, and null is returned for them.
			if (!st.execute(sql)) {
				return null;
			}
			ResultSet rs = st.getResultSet();
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(sb.length() > 0 ? "," : "");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Rows are joined by commas and columns by bars. A SQL null is appended as the
					// text null.
					sb.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
			}
			return sb.toString();
		} finally {
			// Each call opens and closes its own connection.
			c.close();
		}
	}

	private static boolean importFile(X509LargeCRLObject crl, int idcrl, String type) throws Exception {
		// Passes 3 for both CA arguments and V2 as the version. Only the CRL, the crl row and the
		// type change.
		return CRLData.importCRLFile(crl, 3, 3, idcrl, type, "V2");
	}

	@Test
	public void mainImportsCompleteCrl() throws Exception {
		File f = TestPki.write(new File(System.getProperty("java.io.tmpdir"), "svc-db-test"), "crl.der",
				crl(kp3.getPrivate(), 7, new long[] {10, 1, 11, 0, 12, 3}).getEncoded());
		CRLData.main(new String[] {f.getPath()});
		f.delete();
		// Timestamp text cut to 19 characters, that is date and time to the second.
		String at = new Timestamp(REVOKED.getTime()).toString().substring(0, 19);
		// The lines of the file land under idcrl 4, and each serial keeps its reason, including 0.
		assertEquals("4|10|1|" + at + ",4|11|0|" + at + ",4|12|3|" + at,
				rows("select idcrl, certnum, reason, revodate from revoline_3 order by certnum"));
		assertEquals("4|7|0|testcrlalpha", rows("select idcrl, crlnum, basenum, data from hcrl"));
		// Counts crl rows with number 7 whose update dates, poll time and download time the import
		// filled in.
		assertEquals("7|1", rows("select crlnum, count(*) from crl where idcrl=4 and thisupdate is not null"
				+ " and nextupdate > thisupdate and nextpoll is not null and downloadtime is not null group by crlnum"));
		assertEquals("T", rows("select status from ca where idca=3"));
	}

	@Test
	public void newerCompleteCrlReplacesLinesAndIsArchived() throws Exception {
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {10, 1, 11, 0}), 4, "C"));
		assertTrue(importFile(crl(kp3.getPrivate(), 2, new long[] {11, 0, 13, 4}), 4, "C"));
		// A newer complete CRL replaces the lines instead of merging: serial 10 goes, 11 stays and
		// 13 arrives. Both numbers stay in hcrl.
		assertEquals("11|0,13|4", rows("select certnum, reason from revoline_3 order by certnum"));
		assertEquals("1,2", rows("select crlnum from hcrl order by crlnum"));
		assertEquals("2", rows("select crlnum from crl where idcrl=4"));
		// The largest hcrl.data value names the archived file in CA 3's folder. For row 4 the name
		// begins crl_4_.
		File archived = new File(Environment.getInstance().getPathCRLWebArchive() + "/3/"
				+ rows("select max(data) from hcrl"));
		assertTrue(archived.getName().startsWith("crl_4_") && archived.isFile());
	}

	@AfterClass
	public static void cleanArchive() {
		// listFiles returns null when the folder is missing, hence the guard in the loop.
		File[] archived = new File(Environment.getInstance().getPathCRLWebArchive(), "3").listFiles();
		for (int i = 0; archived != null && i < archived.length; i++) {
			archived[i].delete();
		}
	}

	@Test
	public void deltaAddsEntriesAndRemovesReason8() throws Exception {
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {10, 1, 11, 0}), 4, "C"));
		// The delta adds serial 12 under idcrl 6, and its reason-8 entry for serial 10 removes the
		// base line.
		assertTrue(importFile(crl(kp3.getPrivate(), 2, new long[] {12, 1, 10, 8}, DELTA), 6, "D"));
		assertEquals("4|11|0,6|12|1", rows("select idcrl, certnum, reason from revoline_3 order by certnum"));
		assertEquals("6|2|1", rows("select idcrl, crlnum, basenum from hcrl where idcrl=6"));
		// a later delta against the same base repeats 12
		assertTrue(importFile(crl(kp3.getPrivate(), 3, new long[] {12, 1, 13, 1}, DELTA), 6, "D"));
		// Serial 12 appears once, so the repeated entry adds no second line.
		assertEquals("11,12,13", rows("select certnum from revoline_3 order by certnum"));
	}

	@Test
	public void partialCrlReplacesOnlyItsOwnLines() throws Exception {
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {10, 1}), 4, "C"));
		// Partial lines go under idcrl 5. The next partial CRL swaps 20 and 21 for 22, while
		// complete row 4's serial 10 stays.
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {20, 1, 21, 1}, idp(false, false, true, false)), 5, "P"));
		assertTrue(importFile(crl(kp3.getPrivate(), 2, new long[] {22, 1}, idp(false, false, true, false)), 5, "P"));
		assertEquals("4|10,5|22", rows("select idcrl, certnum from revoline_3 order by certnum"));
	}

	@Test
	public void userOnlyCrlIsPartial() throws Exception {
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {10, 1, 11, 0}), 4, "C"));
		// A user-only IDP counts as partial. Serial 11 then appears under both idcrl 4 and 5, and
		// reason 10 is kept.
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {11, 0, 20, 10}, idp(true, false, false, false)), 5, "P"));
		assertEquals("4|10|1,5|11|0,5|20|10", rows("select idcrl, certnum, reason from revoline_3 order by certnum"));
	}

	@Test
	public void emptyCrlWritesOnlyTheHistory() throws Exception {
		assertTrue(importFile(crl(kp3.getPrivate(), 1, new long[] {10, 1}), 4, "C"));
		// An empty complete CRL still records number 2 in hcrl and crl, but the earlier line for
		// serial 10 stays.
		assertTrue(importFile(crl(kp3.getPrivate(), 2, new long[0]), 4, "C"));
		assertEquals("10", rows("select certnum from revoline_3"));
		assertEquals("1,2", rows("select crlnum from hcrl order by crlnum"));
		assertEquals("2", rows("select crlnum from crl where idcrl=4"));
	}

	@Test
	public void importCRLFileRefusesWrongSignatureTypeOrVersion() throws Exception {
		X509LargeCRLObject good = crl(kp3.getPrivate(), 1, new long[] {10, 1});
		// Three refusals: a CRL signed by the wrong key, a good CRL checked as delta, and a V2 CRL
		// checked as V1.
		X509LargeCRLObject[] crls = {crl(other.getPrivate(), 1, new long[] {10, 1}), good, good};
		String[][] checks = {{"C", "V2"}, {"D", "V2"}, {"C", "V1"}};
		for (int i = 0; i < crls.length; i++) {
			try {
				CRLData.importCRLFile(crls[i], 3, 3, 4, checks[i][0], checks[i][1]);
				fail("LCR acceptee: " + i);
			} catch (CRLProcessException expected) {
			}
		}
		// After these refusals no revoline_3 table exists and hcrl is empty, so nothing was
		// written before the checks failed.
		assertFalse(CRLData.isTablePresentRevoline(3));
		assertEquals("0", rows("select count(*) from hcrl"));
	}
}
