/*
 * Checks the SNMP traps SnmpTrapper sends by listening with an SNMP4J receiver bound to a free
 * loopback UDP port and queueing every incoming event. The port and an active flag are published
 * as system properties, and after each test no further trap may arrive within 300 ms. Tests cover
 * the v2c trap raised when a CRL signature check fails, the v1 trap's enterprise and cause
 * variables, and the false results for an unknown cause, a missing port or an unreadable MIB.
 * Settings are swapped by reflection on static fields of Environment and MibProperties.
 */
package svc.common.snmp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import svc.common.environment.BundleWithVariables;
import svc.common.environment.Environment;
import svc.crl2db.CAManager;
import svc.crl2db.CRLControl;
import svc.testutil.TestDb;
import svc.testutil.TestPki;

/**
 * SnmpTrapper's traps, described by the MIB of src/main/resources, reach an SNMP4J
 * receiver on a loopback port (settings snmp.port / snmp.active of the test svc.properties).
 */
public class SnmpTrapperTest {

    private static final String ENTERPRISE = "1.3.6.1.4.1.32473";
    /**
     * Regex prefix of the message: any host up to the next slash, then a service tag that the
     * service name follows.
     */
    private static final String STAMP = "/HOST=[^/]*/SERVICE=APPL_etat_";

    private static Snmp receiver;
    /**
     * Filled on the receiver's thread and drained on the test thread; the blocking queue makes add
     * and poll thread-safe.
     */
    private static final BlockingQueue<CommandResponderEvent<?>> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startReceiver() throws Exception {
        // Port 0 on loopback picks a free port, read from getListenAddress after listen.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        receiver = new Snmp(transport);
        receiver.addCommandResponder(new CommandResponder() {
            public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
                received.add(e);
            }
        });
        receiver.listen();
        System.setProperty("svc.test.snmp.port", String.valueOf(transport.getListenAddress().getPort()));
    }

    @AfterClass
    public static void stopReceiver() throws Exception {
        System.clearProperty("svc.test.snmp.port");
        System.clearProperty("svc.test.snmp.active");
        receiver.close();
    }

    @Before
    public void active() {
        System.setProperty("svc.test.snmp.active", "true");
        // Drops traps left from an earlier test, so nextTrap sees only this test's.
        received.clear();
    }

    @After
    public void noOtherTrap() throws Exception {
        // Waits briefly for a stray trap; any extra one fails the test.
        assertNull("trap en trop", received.poll(300, TimeUnit.MILLISECONDS));
    }

    private static CommandResponderEvent<?> nextTrap() throws InterruptedException {
        CommandResponderEvent<?> e = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("aucun trap recu", e);
        // Every trap must carry the community public as its security name.
        assertEquals("public", new String(e.getSecurityName()));
        return e;
    }

    /** The code's own alarm: a CRL its issuer did not sign gives a v2c processbadsignature trap. */
    @Test
    public void badCrlSignatureSendsV2cTrap() throws Exception {
        // Fresh database, so the CA is stored under a newly given id.
        TestDb.reset();
        KeyPair caKeys = TestPki.newKeyPair();
        X509Certificate ca = TestPki.caCert("CN=Alarm CA, O=Demo, C=FR", caKeys);
        CAManager cam = new CAManager(TestDb.connection());
        int idca = cam.putCA(CAManager.generateX509FromBytes(ca.getEncoded()), 1, "").getIdca();
        cam.close();
        // A CRL naming this CA as issuer but signed with an unrelated key, with no next update.
        X509CRL forged = TestPki.sign(TestPki.crlGenerator(ca, new Date(), null), TestPki.newKeyPair().getPrivate());

        assertFalse(CRLControl.verifySignatureCRL(forged, idca));

        PDU pdu = nextTrap().getPDU();
        assertEquals(PDU.TRAP, pdu.getType());
        // The cause OID is the enterprise OID followed by a cause number, and the same OID names
        // the variable that holds the message.
        OID cause = new OID(ENTERPRISE + ".4");
        // In a v2c trap sysUpTime is the first variable, followed by snmpTrapOID carrying the
        // cause.
        assertEquals(SnmpConstants.sysUpTime, pdu.get(0).getOid());
        assertEquals(cause, pdu.getVariable(SnmpConstants.snmpTrapOID));
        // Message: service CRLProcess_ plus the CA id, STATUS=1, a numeric date, then the text
        // naming the CA.
        assertTrue(pdu.getVariable(cause).toString(), pdu.getVariable(cause).toString().matches(STAMP
                + "CRLProcess_" + idca + "/STATUS=1/DATE=\\d+/Signature de la CRL incorrecte ou non verifiable, AC : "
                + ".*CN=Alarm CA.*"));
    }

    @Test
    public void v1TrapCarriesEnterpriseAndCause() throws Exception {
        // CRITICAL appears as STATUS=2 in the message below.
        assertTrue(new SnmpTrapper().trapV1("BDfrontoffice", "svcresponderbddconnect", SnmpTrapper.CRITICAL, "", ""));

        PDU pdu = nextTrap().getPDU();
        assertEquals(PDU.V1TRAP, pdu.getType());
        PDUv1 v1 = (PDUv1) pdu;
        assertEquals(new OID(ENTERPRISE), v1.getEnterprise());
        // Enterprise-specific generic trap with specific trap 0; the cause is carried by the
        // variable's OID, not by the trap number.
        assertEquals(PDUv1.ENTERPRISE_SPECIFIC, v1.getGenericTrap());
        assertEquals(0, v1.getSpecificTrap());
        OID cause = new OID(ENTERPRISE + ".1");
        // an empty detail leaves no "_" after the service name
        assertTrue(pdu.getVariable(cause).toString().matches(
                STAMP + "BDfrontoffice/STATUS=2/DATE=\\d+/Connexion impossible a la base du repondeur SVC"));
    }

    @Test
    public void unknownCauseIsLoggedAndNotSent() {
        final List<LoggingEvent> errors = new ArrayList<>();
        // Keeps only ERROR events reaching the SNMP logger.
        AppenderSkeleton capture = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                if (e.getLevel() == Level.ERROR) errors.add(e);
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        Logger.getLogger("SNMP").addAppender(capture);
        try {
            // An unknown cause makes trap return false.
            assertFalse(new SnmpTrapper().trap("CRLProcess", "nosuchcause", SnmpTrapper.WARNING));
        } finally {
            // Removed in finally so the appender does not stay attached for later tests.
            Logger.getLogger("SNMP").removeAppender(capture);
        }
        assertEquals(1, errors.size());
        // The logged exception's message ends with the cause name.
        assertTrue(errors.get(0).getThrowableInformation().getThrowable().getMessage().endsWith(": nosuchcause"));
    }

    /** A missing or empty port, or a MIB that cannot be read: logged, nothing sent, false. */
    @Test
    public void missingPortOrMibIsLoggedAndNotSent() throws Exception {
        // Loads Environment, so its static res field is set before it is saved.
        Environment.getInstance();
        Field res = field(Environment.class, "res");
        Object saved = res.get(null);
        // Each case is a key and the value it takes; null leaves the key absent.
        String[][] cases = { { "snmp.port", null }, { "snmp.port", "" }, { "snmp.mibLocation", "absente.mib" } };
        try {
            for (String[] c : cases) {
                res.set(null, new BundleWithVariables(with(c[0], c[1])));
                // Clearing the MibProperties singleton and its cached MIB makes the next trap
                // build them again from the swapped settings.
                field(MibProperties.class, "instance").set(null, null);
                field(MibProperties.class, "mib").set(null, null);
                // Both trap versions must return false for each case.
                assertFalse(c[0], new SnmpTrapper().trapV2c("CRLProcess", "processmajlcr", SnmpTrapper.WARNING, "", ""));
                assertFalse(c[0], new SnmpTrapper().trapV1("CRLProcess", "processmajlcr", SnmpTrapper.WARNING, "", ""));
            }
        } finally {
            res.set(null, saved);
            // Restores the saved settings and drops the MibProperties built from the altered ones.
            field(MibProperties.class, "instance").set(null, null);
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The test settings with key set to value (left out when null). */
    private static ResourceBundle with(final String key, final String value) {
        // The svc bundle from the classpath; every key other than the chosen one is delegated to
        // it.
        final ResourceBundle svc = ResourceBundle.getBundle("svc");
        return new ResourceBundle() {
            protected Object handleGetObject(String k) {
                // A null value makes ResourceBundle treat the key as missing.
                return k.equals(key) ? value : svc.getObject(k);
            }
            public Enumeration<String> getKeys() {
                // The listed keys are the original bundle's, the overridden one included.
                return svc.getKeys();
            }
        };
    }

    @Test
    public void inactiveSendsNothing() {
        // With the flag false, trap returns true without sending anything.
        System.setProperty("svc.test.snmp.active", "false");
        assertTrue(new SnmpTrapper().trap("CRLProcess", "processmajlcr", SnmpTrapper.WARNING, "3", "CN=CA 3"));
        // noOtherTrap checks that nothing arrived
    }
}
