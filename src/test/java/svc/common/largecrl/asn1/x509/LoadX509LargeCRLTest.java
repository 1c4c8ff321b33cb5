/*
 * Checks the large CRL reader. X509LargeCRLObject parses a DER CRL in place, and
 * LoadX509LargeCRL.getCrl accepts DER, PEM or a MemoryInputStream view. The results are compared
 * field by field with the JDK's X509CRL. A three-entry CRL with CRL number 42 and a critical
 * issuing distribution point is built once and reused. Other tests build an empty CRL, a delta CRL
 * with a certificate issuer entry extension, a version 1 CRL without a version field, and a
 * 4000-entry CRL. CRLControl runs in a child JVM, and files go to a uniquely named folder under
 * java.io.tmpdir that is removed after the class.
 */
package svc.common.largecrl.asn1.x509;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import svc.common.largecrl.io.MemoryInputStream;
import svc.testutil.TestPki;

/** Large CRLs read in place (DER, PEM, memory) and their entries. */
public class LoadX509LargeCRLTest {

    /**
     * One day in milliseconds, used for nextUpdate.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Both dates are whole seconds (1000000000000 and 1100000000000 ms). The CRL time fields keep
     * no milliseconds, so these dates survive encoding and compare equal.
     */
    private static final Date T1 = new Date(1000000000000L);
    private static final Date T2 = new Date(1100000000000L);
    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static byte[] der;
    private static File dir;

    @BeforeClass
    public static void makeCrl() throws Exception {
        caKeys = TestPki.newKeyPair();
        ca = TestPki.caCert("CN=Large CA,O=Test,C=FR", caKeys);
        Date now = new Date();
        // thisUpdate is now and nextUpdate one day later.
        X509V2CRLGenerator g = TestPki.crlGenerator(ca, now, new Date(now.getTime() + DAY));
        // The entries, in order, are serial 10 with keyCompromise, a 30-digit serial with reason
        // 0, and serial 3 with superseded; assertEntries expects the same order.
        g.addCRLEntry(BigInteger.valueOf(10), T1, org.bouncycastle.asn1.x509.CRLReason.keyCompromise);
        g.addCRLEntry(new BigInteger("123456789012345678901234567890"), T2, 0);
        g.addCRLEntry(BigInteger.valueOf(3), T2, org.bouncycastle.asn1.x509.CRLReason.superseded);
        g.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(42)));
        // The issuing distribution point is critical; fieldsMatchJdkCrl checks that it is still
        // not reported as unsupported.
        g.addExtension(X509Extensions.IssuingDistributionPoint, true,
                new IssuingDistributionPoint(null, false, true, null, false, false));
        der = TestPki.sign(g, caKeys.getPrivate()).getEncoded();
        // nanoTime keeps the folder name apart from that of other runs.
        dir = new File(System.getProperty("java.io.tmpdir"), "largecrl-test-" + System.nanoTime());
    }

    @AfterClass
    public static void removeFiles() {
        // listFiles returns null when the folder does not exist, and the loop guard allows for
        // that.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    /** CRLControl's main in its own JVM (it ends with System.exit): it prints isCrlEmpty as isLAR. */
    private static String runCrlControl(File crlFile) throws Exception {
        // The child command uses the same java binary, JVM options and class path, with the CRL
        // path as its only argument.
        java.util.List cmd = new java.util.ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.addAll(Arrays.asList(new String[] {"-cp", System.getProperty("java.class.path"),
                "svc.crl2db.CRLControl", crlFile.getPath()}));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // Exit code 0 is required, and the captured output serves as the failure message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void crlControlPrintsWhetherCrlIsEmpty() throws Exception {
        assertTrue(runCrlControl(TestPki.write(dir, "full.crl", der)).contains("isLAR:false"));
        // A CRL with no entries and no nextUpdate, passed as PEM so that text input is covered as
        // well.
        byte[] empty = TestPki.sign(TestPki.crlGenerator(ca, new Date(), null), caKeys.getPrivate()).getEncoded();
        String pem = TestPki.pem("X509 CRL", empty);
        assertTrue(runCrlControl(TestPki.write(dir, "empty.pem", pem.getBytes("US-ASCII"))).contains("isLAR:true"));
    }

    private static X509CRL jdk(byte[] encoded) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(encoded));
    }

    private static X509LargeCRLObject load(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            return (X509LargeCRLObject) LoadX509LargeCRL.getCrl(in);
        } finally {
            in.close();
        }
    }

    /**
     * Shared checks on the three entries in the order they were added, ending once iteration stops
     * after the third.
     */
    private static void assertEntries(X509LargeCRLObject crl) throws Exception {
        assertFalse(crl.isCrlEmpty());
        Iterator it = crl.getIteratorOnRevokedCertificates();
        X509CRLEntry e = (X509CRLEntry) it.next();
        assertEquals(BigInteger.valueOf(10), e.getSerialNumber());
        assertEquals(T1, e.getRevocationDate());
        assertEquals(CRLReason.KEY_COMPROMISE, e.getRevocationReason());
        e = (X509CRLEntry) it.next();
        assertEquals(new BigInteger("123456789012345678901234567890"), e.getSerialNumber());
        assertEquals(T2, e.getRevocationDate());
        assertFalse(e.hasExtensions());
        assertNull(e.getExtensionValue("2.5.29.21"));
        e = (X509CRLEntry) it.next();
        // CRLData reads the reason code as the last byte of the extension value
        byte[] reason = e.getExtensionValue("2.5.29.21");
        // superseded is reason code 4.
        assertEquals(4, reason[reason.length - 1]);
        assertFalse(it.hasNext());
    }

    @Test
    public void readsDerPemAndMemoryAndWalksEntries() throws Exception {
        X509LargeCRLObject fromDer = load(TestPki.write(dir, "crl.der", der));
        assertEntries(fromDer);
        // getEncoded returns exactly the bytes that were read.
        assertArrayEquals(der, fromDer.getEncoded());

        // The PEM block must still be found after leading text and with CRLF line ends.
        String pem = "some text before\r\n" + TestPki.pem("X509 CRL", der).replace("\n", "\r\n");
        X509LargeCRLObject fromPem = load(TestPki.write(dir, "crl.pem", pem.getBytes("US-ASCII")));
        assertEntries(fromPem);
        assertArrayEquals(der, fromPem.getEncoded());

        // a view inside a larger buffer: offsets are absolute in that buffer
        byte[] buf = new byte[der.length + 20];
        // The CRL sits at offset 7 with 13 spare bytes after it (20 - 7), and the stream covers
        // only der.length bytes starting at 7.
        System.arraycopy(der, 0, buf, 7, der.length);
        MemoryInputStream in = new MemoryInputStream(buf, 7, der.length);
        X509LargeCRLObject fromMem = (X509LargeCRLObject) LoadX509LargeCRL.getCrl(in);
        assertEntries(fromMem);
        assertArrayEquals(der, fromMem.getEncoded());
        // The whole view was consumed.
        assertEquals(0, in.available());
    }

    @Test
    public void iteratorRestartsAtFirstEntry() throws Exception {
        // Parsed straight from the byte array, without a stream.
        X509LargeCRLObject crl = new X509LargeCRLObject(der);
        Iterator it = crl.getIteratorOnRevokedCertificates();
        // Advances two entries; assertEntries then asks for a new iterator, which must start again
        // at serial 10.
        it.next();
        it.next();
        assertEntries(crl);
    }

    @Test
    public void fieldsMatchJdkCrl() throws Exception {
        X509LargeCRLObject crl = new X509LargeCRLObject(der);
        X509CRL ref = jdk(der);
        // The large CRL must compare equal to the JDK CRL built from the same bytes.
        assertEquals(ref, crl);
        // A v2 CRL reports 2, the JDK convention of field value plus one; the version 1 test below
        // expects 1.
        assertEquals(2, crl.getVersion());
        assertEquals(ref.getIssuerX500Principal(), crl.getIssuerX500Principal());
        assertEquals(ref.getIssuerDN().toString(), crl.getIssuerDN().toString());
        assertEquals(ref.getThisUpdate(), crl.getThisUpdate());
        assertEquals(ref.getNextUpdate(), crl.getNextUpdate());
        assertEquals(ref.getSigAlgOID(), crl.getSigAlgOID());
        assertEquals(ref.getSigAlgName(), crl.getSigAlgName());
        assertArrayEquals(ref.getSignature(), crl.getSignature());
        assertArrayEquals(ref.getTBSCertList(), crl.getTBSCertList());
        assertArrayEquals(ref.getExtensionValue("2.5.29.20"), crl.getExtensionValue("2.5.29.20"));
        assertArrayEquals(ref.getExtensionValue("2.5.29.28"), crl.getExtensionValue("2.5.29.28"));
        assertNull(crl.getExtensionValue("2.5.29.27"));
        assertEquals(ref.getCriticalExtensionOIDs(), crl.getCriticalExtensionOIDs());
        assertEquals(ref.getNonCriticalExtensionOIDs(), crl.getNonCriticalExtensionOIDs());
        assertFalse(crl.hasUnsupportedCriticalExtension());
    }

    @Test
    public void verifiesWithIssuerKeyOnly() throws Exception {
        X509LargeCRLObject crl = new X509LargeCRLObject(der);
        crl.verify(caKeys.getPublic());
        // The second form names the BC provider for the check.
        crl.verify(caKeys.getPublic(), "BC");
        try {
            // A key that did not sign must throw SignatureException rather than pass.
            crl.verify(TestPki.newKeyPair().getPublic());
            fail("verified with another key");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void emptyCrlAndDeltaWithCertificateIssuer() throws Exception {
        // A null nextUpdate yields a CRL without that field, which getNextUpdate reports as null.
        X509V2CRLGenerator g = TestPki.crlGenerator(ca, new Date(), null);
        X509LargeCRLObject empty = new X509LargeCRLObject(TestPki.sign(g, caKeys.getPrivate()).getEncoded());
        assertTrue(empty.isCrlEmpty());
        assertFalse(empty.getIteratorOnRevokedCertificates().hasNext());
        assertNull(empty.getNextUpdate());
        assertNull(empty.getExtensionValue("2.5.29.20"));
        // With no extensions at all, the critical OID set is null, not empty.
        assertNull(empty.getCriticalExtensionOIDs());
        empty.verify(caKeys.getPublic());

        g = TestPki.crlGenerator(ca, new Date(), new Date(System.currentTimeMillis() + DAY));
        // The delta indicator is critical and refers to base CRL number 41.
        g.addExtension(X509Extensions.DeltaCRLIndicator, true, new CRLNumber(BigInteger.valueOf(41)));
        X509Extensions entryExt = new X509Extensions(new java.util.Hashtable(java.util.Collections.singletonMap(
                X509Extensions.CertificateIssuer, new org.bouncycastle.asn1.x509.X509Extension(true,
                        new org.bouncycastle.asn1.DEROctetString(new GeneralNames(new GeneralName(
                                new X509Name("CN=Other CA,O=Test,C=FR"))))))));
        g.addCRLEntry(BigInteger.ONE, T1, entryExt);
        byte[] delta = TestPki.sign(g, caKeys.getPrivate()).getEncoded();
        X509LargeCRLObject crl = new X509LargeCRLObject(delta);
        X509CRL ref = jdk(delta);
        assertArrayEquals(ref.getExtensionValue("2.5.29.27"), crl.getExtensionValue("2.5.29.27"));
        X509CRLEntry e = (X509CRLEntry) crl.getIteratorOnRevokedCertificates().next();
        X509CRLEntry refEntry = (X509CRLEntry) ref.getRevokedCertificates().iterator().next();
        assertArrayEquals(refEntry.getExtensionValue("2.5.29.29"), e.getExtensionValue("2.5.29.29"));
        assertEquals(refEntry.getCriticalExtensionOIDs(), e.getCriticalExtensionOIDs());
        // The raw encoding of the entry must match the JDK's byte for byte.
        assertArrayEquals(refEntry.getEncoded(), e.getEncoded());
    }

    @Test
    public void versionOneCrlWithoutVersionField() throws Exception {
        X509V2CRLGenerator g = TestPki.crlGenerator(ca, new Date(), new Date(System.currentTimeMillis() + DAY));
        g.addCRLEntry(BigInteger.valueOf(77), T2, 0);
        // The signed v2 TBS is taken apart: element 0 is the version and element 1 the signature
        // algorithm.
        ASN1Sequence tbs2 = (ASN1Sequence) new ASN1InputStream(
                TestPki.sign(g, caKeys.getPrivate()).getTBSCertList()).readObject();
        ASN1EncodableVector v = new ASN1EncodableVector();
        // Every element except the version is copied, which leaves a TBS encoded as version 1.
        for (int i = 1; i < tbs2.size(); i++) {
            v.add(tbs2.getObjectAt(i));
        }
        byte[] tbs = new DERSequence(v).getEncoded();
        // Signs the shortened TBS; the outer algorithm identifier is copied from element 1 of the
        // original TBS.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(caKeys.getPrivate());
        s.update(tbs);
        // The CRL is the sequence of TBS, algorithm and signature bit string.
        ASN1EncodableVector crlSeq = new ASN1EncodableVector();
        crlSeq.add(new ASN1InputStream(tbs).readObject());
        crlSeq.add(tbs2.getObjectAt(1));
        crlSeq.add(new DERBitString(s.sign()));
        byte[] v1 = new DERSequence(crlSeq).getEncoded();

        X509LargeCRLObject crl = new X509LargeCRLObject(v1);
        assertEquals(jdk(v1).getVersion(), crl.getVersion());
        // A CRL without a version field is version 1.
        assertEquals(1, crl.getVersion());
        crl.verify(caKeys.getPublic());
        assertEquals(BigInteger.valueOf(77),
                ((X509CRLEntry) crl.getIteratorOnRevokedCertificates().next()).getSerialNumber());
    }

    @Test
    public void manyEntriesWithLongFormLengths() throws Exception {
        X509V2CRLGenerator g = TestPki.crlGenerator(ca, new Date(), new Date(System.currentTimeMillis() + DAY));
        // 4000 entries push the encoding past 64 KiB, so the reader must handle multi-byte
        // long-form lengths.
        for (int i = 1; i <= 4000; i++) {
            g.addCRLEntry(BigInteger.valueOf(i), T1, 0);
        }
        byte[] big = TestPki.sign(g, caKeys.getPrivate()).getEncoded();
        assertTrue(big.length > 65536);
        X509LargeCRLObject crl = (X509LargeCRLObject) LoadX509LargeCRL.getCrl(new ByteArrayInputStream(big));
        int n = 0;
        // n counts the entries, and the serials must come back as 1 to 4000 in the order they were
        // added.
        for (Iterator it = crl.getIteratorOnRevokedCertificates(); it.hasNext(); n++) {
            assertEquals(BigInteger.valueOf(n + 1), ((X509CRLEntry) it.next()).getSerialNumber());
        }
        assertEquals(4000, n);
        crl.verify(caKeys.getPublic());
        // Even at this size, getEncoded gives back the input unchanged.
        assertArrayEquals(big, crl.getEncoded());
    }
}
