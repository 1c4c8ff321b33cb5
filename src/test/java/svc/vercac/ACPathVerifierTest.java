/*
 * Tests how ACPathVerifier builds certification paths from validpath rows and which path error it
 * reports, and also CRLControl.verifyPathIssuer. setUp resets the database once for the class. It
 * stores six CA certificates through CAManager.putCA, marks one as revoked and inserts validpath
 * links under policy version 1. The test methods only read that shared state.
 * inconsistentPathOrder instead builds paths in memory with vector(), so it does not depend on the
 * database.
 */
package svc.vercac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import svc.common.errors.ErrorTypes;
import svc.common.modeles.db.Ca;
import svc.crl2db.CAManager;
import svc.crl2db.CRLControl;
import svc.testutil.TestDb;
import svc.testutil.TestPki;

/** Certification paths from validpath through getCacInfo, and the path error rules. */
public class ACPathVerifierTest {

    private static final long DAY = 86400000L;
    // idca given by CAManager.putCA in insertion order
    private static final int ROOT = 1, SUB = 2, LEAF = 3, REVOKED = 4, EXPIRED = 5, NOPATH = 6;

    @BeforeClass
    public static void setUp() throws Exception {
        TestDb.reset();
        Date now = new Date();
        // Certificates start 30 days back. Expired ends one day back, so it is the only one out of
        // validity.
        Date from = new Date(now.getTime() - 30 * DAY), to = new Date(now.getTime() + 365 * DAY);
        // Revoked, Expired and Orphan share key k with Leaf. Leaf is issued by Sub, the others by
        // Root, and every certificate is built as a CA certificate.
        KeyPair rk = TestPki.newKeyPair(), sk = TestPki.newKeyPair(), k = TestPki.newKeyPair();
        X509Certificate root = TestPki.caCert("CN=Root,O=Test,C=FR", rk);
        X509Certificate sub = TestPki.cert("CN=Sub,O=Test,C=FR", BigInteger.valueOf(2), from, to, sk.getPublic(), root, rk.getPrivate(), true);
        X509Certificate[] certs = {root, sub,
            TestPki.cert("CN=Leaf,O=Test,C=FR", BigInteger.valueOf(3), from, to, k.getPublic(), sub, sk.getPrivate(), true),
            TestPki.cert("CN=Revoked,O=Test,C=FR", BigInteger.valueOf(4), from, to, k.getPublic(), root, rk.getPrivate(), true),
            TestPki.cert("CN=Expired,O=Test,C=FR", BigInteger.valueOf(5), from, new Date(now.getTime() - DAY), k.getPublic(), root, rk.getPrivate(), true),
            TestPki.cert("CN=Orphan,O=Test,C=FR", BigInteger.valueOf(6), from, to, k.getPublic(), root, rk.getPrivate(), true)};
        Connection c = TestDb.connection();
        CAManager cam = new CAManager(c);
        for (X509Certificate cert : certs) {
            // Each certificate is passed through its DER bytes, so the ids 1 to 6 follow the order
            // of this array.
            cam.putCA(new codec.x509.X509Certificate(new ByteArrayInputStream(cert.getEncoded())), 1, "");
        }
        cam.setRevokedLarStatusCA(REVOKED);
        // Each row is {idobject, idissuer, isterminal}. Root is its own issuer, and only Leaf and
        // Revoked are terminal. Orphan (6) has no row, so it has no path.
        int[][] links = {{ROOT, ROOT, 0}, {SUB, ROOT, 0}, {LEAF, SUB, 1}, {REVOKED, ROOT, 1}, {EXPIRED, ROOT, 0}};
        PreparedStatement ps = c.prepareStatement(
                "insert into validpath (idvp, version, idtrustdom, idobject, idissuer, isterminal) values ('1', 1, '1', ?, ?, ?)");
        for (int[] l : links) {
            ps.setInt(1, l[0]);
            ps.setInt(2, l[1]);
            ps.setInt(3, l[2]);
            ps.executeUpdate();
        }
        ps.close();
        cam.close();
    }

    private static Vector path(int idca) {
        return ACPathVerifier.getAcPathVector(String.valueOf(idca), "1", 1, "1");
    }

    @Test
    public void goodPathRootFirstWithOrderAndTerminalFlag() {
        // Leaf chains to Sub and then to Root, and the vector comes back root first: Root has
        // order 0, Sub 1, Leaf 2. Only the last entry, the requested CA, is flagged terminal.
        Vector p = path(LEAF);
        assertEquals(3, p.size());
        int[] ids = {ROOT, SUB, LEAF};
        for (int i = 0; i < 3; i++) {
            Ca ca = (Ca) p.get(i);
            assertEquals(ids[i], ca.getIdca());
            assertEquals(i, ca.getPathOrder());
            assertEquals(i == 2, ca.isRequestedCaTerminal());
        }
        // The certificate number "3" is Leaf's serial.
        assertEquals("3", ((Ca) p.get(2)).getCertnum());
        assertNull(ACPathVerifier.checkAcPathErrors(p));
        assertTrue(ACPathVerifier.isAcPathValidForUserCert(String.valueOf(LEAF), "1", 1, "1"));
    }

    @Test
    public void pathErrorsFromTheDatabase() {
        // Revoked carries the revoked status set in setUp, and Expired has an end date in the
        // past. Orphan has no validpath row and id 103 matches no CA at all, and both give
        // NO_PATH.
        assertSame(ErrorTypes.VERCAC_ONE_REVOKED_AC, ACPathVerifier.checkAcPathErrors(path(REVOKED)));
        assertSame(ErrorTypes.VERCAC_ONE_EXPIRED_AC, ACPathVerifier.checkAcPathErrors(path(EXPIRED)));
        assertSame(ErrorTypes.VERCAC_NO_PATH, ACPathVerifier.checkAcPathErrors(path(NOPATH)));
        assertSame(ErrorTypes.VERCAC_NO_PATH, ACPathVerifier.checkAcPathErrors(path(LEAF + 100)));
        // the path of another policy version is not followed
        assertTrue(ACPathVerifier.getAcPathVector(String.valueOf(LEAF), "1", 2, "1").isEmpty());
        // Sub's own row has isterminal 0. It is refused as the issuer of a user certificate but
        // accepted as an intermediate CA.
        assertSame(ErrorTypes.VERCAC_NON_TERMINAL_AC, ACPathVerifier.checkAcPathErrors(path(SUB)));
        assertFalse(ACPathVerifier.isAcPathValidForUserCert(String.valueOf(SUB), "1", 1, "1"));
        assertTrue(ACPathVerifier.isAcPathValidForAcCert(String.valueOf(SUB), "1", 1, "1"));
        assertFalse(ACPathVerifier.isAcPathValidForAcCert(String.valueOf(REVOKED), "1", 1, "1"));
        // a non-terminal CA is accepted as an intermediate only when its path has no other error
        assertFalse(ACPathVerifier.isAcPathValidForAcCert(String.valueOf(EXPIRED), "1", 1, "1"));
    }

    /**
     * vector(0, 2) has size 2, so its last CA should hold 1 but holds 2. vector(0, 0, 2) ends
     * correctly on 2 yet repeats position 0. Both give VERCAC_INCONSISTENT_PATH.
     */
    @Test
    public void inconsistentPathOrder() {
        // a gap: the last CA must hold size-1
        assertSame(ErrorTypes.VERCAC_INCONSISTENT_PATH, ACPathVerifier.checkAcPathErrors(vector(0, 2)));
        // the same position twice
        assertSame(ErrorTypes.VERCAC_INCONSISTENT_PATH, ACPathVerifier.checkAcPathErrors(vector(0, 0, 2)));
        assertNull(ACPathVerifier.checkAcPathErrors(vector(0, 1, 2)));
    }

    /**
     * Every CA is given status "V" and an end date one day ahead, and only the last is terminal,
     * so the order values are the only thing that can make the path fail.
     */
    private static Vector vector(int... orders) {
        Vector v = new Vector();
        for (int i = 0; i < orders.length; i++) {
            Ca ca = new Ca(i + 1, "cn=ca" + i);
            ca.setLarstatus("V");
            ca.setEndDate(new Date(System.currentTimeMillis() + DAY));
            ca.setPathOrder(orders[i]);
            ca.setRequestedCaTerminal(i == orders.length - 1);
            v.add(ca);
        }
        return v;
    }

    @Test
    public void verifyPathIssuerChecksNonTrustableIssuers() {
        // Sub has a path and passes here even though it is not terminal. Revoked (a revoked CA)
        // and Orphan (no path) are refused.
        assertTrue(CRLControl.verifyPathIssuer(SUB));
        assertFalse(CRLControl.verifyPathIssuer(REVOKED));
        assertFalse(CRLControl.verifyPathIssuer(NOPATH));
    }
}
