/*
 * Checks CRLManager's writes to the crl table, its revoline insert, connection release after SQL
 * errors, the type rules for new CRLs, CRLDbLogMessage's status texts and one svcparam read
 * through EnvironmentFromDB. Every test starts from TestDb.reset. Tests that need crl rows create
 * them with main or insertCRL. CRLDataTest.rows reads results back on a fresh connection.
 */
package svc.crl2db;

import static org.junit.Assert.*;
import static svc.crl2db.CRLDataTest.rows;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import org.junit.Before;
import org.junit.Test;

import svc.common.environment.EnvironmentFromDB;
import svc.testutil.TestDb;

/** CRLManager's crl rows; CRLDbLogMessage; EnvironmentFromDB (svcparam). */
public class CRLManagerTest {

	@Before
	public void database() throws Exception {
		TestDb.reset();
	}

	@Test
	public void mainInsertsACrlRowEachRun() throws Exception {
		CRLManager.main(new String[0]);
		CRLManager.main(new String[0]);
		// Each run of main adds a row with the same fixed values, so two runs give idcrl 1 and 2.
		assertEquals("1|1|toto|V1|C|C|24,2|1|toto|V1|C|C|24",
				rows("select idcrl, idcrlissuer, url, version, subject, type, valext from crl order by idcrl"));
	}

	@Test
	public void updatesAndRevoline() throws Exception {
		CRLManager m = new CRLManager(TestDb.connection());
		try {
			int id = m.insertCRL(3, "http://127.0.0.1/a.crl", "V2", "cn=ca 3", "C", 24);
			Timestamp t = Timestamp.valueOf("2024-01-01 12:00:00");
			Timestamp n = Timestamp.valueOf("2024-01-08 12:00:00");
			assertTrue(CRLManager.updateCRL(id, t, n, n, "12"));
			assertEquals("2024-01-01 12:00:00|2024-01-08 12:00:00|12|1",
					rows("select thisupdate, nextpoll, crlnum, count(downloadtime) from crl group by thisupdate, nextpoll, crlnum"));
			// The instance form rewrites issuer, URL, version, subject, type and validity, and
			// keeps crlnum 12.
			assertTrue(m.updateCRL(id, 4, t, n, n, "http://127.0.0.1/b.crl", "V1", "cn=x", "P", 12));
			assertEquals("4|http://127.0.0.1/b.crl|V1|cn=x|P|12|12",
					rows("select idcrlissuer, url, version, subject, type, valext, crlnum from crl"));
			m.desactivateRecupCRLforAC(4);
			// With a single crl row, a count of one null nextpoll shows that CA 4's row stopped
			// polling.
			assertEquals("1", rows("select count(*) from crl where nextpoll is null"));
			// revoline_4 must be created before lines can go into it.
			assertTrue(CRLData.createRevoline(4));
			assertTrue(m.insertRevoline(4, id, "77", t, "1"));
			assertEquals("1|77|2024-01-01 12:00:00|1", rows("select * from revoline_4"));
			try {
				// Inserting the same certnum again throws CRLProcessException.
				m.insertRevoline(4, id, "77", t, "1");
				fail("certnum en double");
			} catch (CRLProcessException expected) {
			}
		} finally {
			m.close();
		}
	}

	@Test
	public void sqlErrorsReleaseTheirConnections() throws Exception {
		CRLManager.main(new String[0]);
		rows("insert into ca (idca, idpol) values (1, 1)");
		// A 65-digit number makes each of the calls below fail in SQL.
		String tooLong = StringUtils.repeat("9", 65);
		// The session count before and after shows whether the failing calls left connections
		// open.
		String sessions = rows("select count(*) from information_schema.sessions");
		try {
			CRLManager.updateCRL(1, null, null, null, tooLong);
			fail("crlnum trop long");
		} catch (CRLProcessException expected) {
		}
		// Unlike updateCRL, which throws, insertHCRL and updateCRLDates report the failure by
		// returning false.
		assertFalse(CRLManager.insertHCRL(1, tooLong, "0", null, null, "x"));
		assertFalse(CRLManager.updateCRLDates(1, 1, new Date(), new Date(), tooLong));
		assertEquals(sessions, rows("select count(*) from information_schema.sessions"));
	}

	@Test
	public void typeRulesThroughGetListTypeCRLFromCA() throws Exception {
		CRLManager m = new CRLManager(TestDb.connection());
		try {
			// For CA 3 with no rows, all three types are allowed. A partial row for CA 3 blocks a
			// new complete one. A complete row for CA 3 then blocks partial too. CA 2's row does
			// not count.
			assertEquals("TTT", types(m));
			m.insertCRL(3, "p", "V2", "", "P", 24);
			m.insertCRL(2, "c", "V2", "", "C", 24);
			assertEquals("FTT", types(m));
			m.insertCRL(3, "c", "V2", "", "C", 24);
			assertEquals("FFT", types(m));
		} finally {
			m.close();
		}
	}

	private static String types(CRLManager m) {
		String s = "";
		for (String type : new String[] {"C", "P", "D"}) {
			s += m.checkTypeCRLcreated(3, type) ? "T" : "F";
		}
		return s;
	}

	@Test
	public void crlStatusMessages() throws Exception {
		CRLManager.main(new String[0]);
		// Each call overwrites crlstatus and errormsg of row 1 with M, E plus the given message,
		// or T.
		CRLDbLogMessage.setInProgress(1);
		assertEquals("M|En cours", rows("select crlstatus, errormsg from crl"));
		CRLDbLogMessage.setError(1, CRLDbLogMessage.ERROR_MSG_BAD_CRL);
		assertEquals("E|LCR non conforme", rows("select crlstatus, errormsg from crl"));
		CRLDbLogMessage.setOK(1);
		assertEquals("T|Terminé", rows("select crlstatus, errormsg from crl"));
	}

	@Test
	public void svcparamSettings() throws Exception {
		EnvironmentFromDB env = EnvironmentFromDB.getInstance();
		// Both values come from the svcparam rows of the reset database.
		assertEquals(10485760L, env.getCrlsize());
		assertEquals("svc", env.getSvccertname());
	}
}
