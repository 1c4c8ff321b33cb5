/*
 * Checks Environment and BundleWithVariables. The cases are ${name} replacement from system
 * properties, proxy exclusion matching by host, the download proxy switch, integer parsing of the
 * proxy port, and the TESTMODE flag. Environment is one instance for the whole JVM, so the tests
 * that set svc.test.* properties put back usable values at the end. The test-mode case swaps the
 * private res bundle and the cached isIntestMode value by reflection, then restores both.
 */
package svc.common.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.ListResourceBundle;

import org.junit.Test;

/** Settings with ${var}, proxy exclusions, test mode, integer getters. */
public class EnvironmentTest {

    @Test
    public void substitutesSystemPropertyAndThrowsWhenMissing() {
        System.setProperty("svc.test.dir", "/h");
        // Only the variable is replaced and the rest is kept: ${svc.test.dir}/crl becomes /h/crl.
        assertEquals("/h/crl", BundleWithVariables.substituteVar("${svc.test.dir}/crl"));
        assertEquals("plain", BundleWithVariables.substituteVar("plain"));
        // An unset property (null) and an empty one must both throw NullPointerException.
        for (String value : new String[] {null, ""}) {
            if (value == null) {
                System.clearProperty("svc.test.none");
            } else {
                System.setProperty("svc.test.none", value);
            }
            try {
                BundleWithVariables.substituteVar("${svc.test.none}");
                fail("missing or empty property must throw");
            } catch (NullPointerException expected) {
            }
        }
    }

    @Test
    public void exclusionListMatchesExactHostOrDottedEntry() throws Exception {
        Environment env = Environment.getInstance();
        // The results below show that localhost matches only itself (localhost2 still needs the
        // proxy), .example.org matches hosts ending with it, and intranet. matches hosts starting
        // with it; the empty entry excludes none of the hosts tried.
        String exclude = "localhost,,.example.org,intranet.";
        assertFalse(env.isProxyNeededForUrl("http://localhost:80/a.crl", exclude));
        assertTrue(env.isProxyNeededForUrl("http://localhost2/a.crl", exclude));
        assertFalse(env.isProxyNeededForUrl("http://crl.example.org/a.crl", exclude));
        assertTrue(env.isProxyNeededForUrl("http://crl.example.com/a.crl", exclude));
        assertFalse(env.isProxyNeededForUrl("http://intranet.corp/a.crl", exclude));
        try {
            // Text with no protocol makes URL parsing throw MalformedURLException.
            env.isProxyNeededForUrl("nourl", exclude);
            fail();
        } catch (MalformedURLException expected) {
        }
    }

    @Test
    public void downloadProxySettingAndProxyExclude() throws Exception {
        Environment env = Environment.getInstance();
        // The switch is read on each call, and uppercase FALSE also turns the proxy off.
        System.setProperty("svc.test.download.proxy", "FALSE");
        assertFalse(env.isProxyNeededForUrl("http://localhost/a.crl"));
        System.setProperty("svc.test.download.proxy", "true");
        assertTrue(env.isProxyNeededForUrl("http://localhost/a.crl"));
        assertFalse(env.isProxyNeededForUrl("http://127.0.0.1/a.crl"));
        System.setProperty("svc.test.download.proxy", "false");
    }

    @Test
    public void integerGettersParseOrThrow() {
        // The property is read on each call, so changing it changes the result without a new
        // instance.
        System.setProperty("svc.test.proxy.port", "3128");
        assertEquals(3128, Environment.getInstance().getProxyPort());
        System.setProperty("svc.test.proxy.port", "x");
        try {
            Environment.getInstance().getProxyPort();
            fail();
        } catch (NumberFormatException expected) {
        } finally {
            // Put back so that later callers read a valid port.
            System.setProperty("svc.test.proxy.port", "3128");
        }
    }

    @Test
    public void testModeOnlyForLowercaseTrue() throws Exception {
        Environment.getInstance();
        Field resField = Environment.class.getDeclaredField("res");
        Field modeField = Environment.class.getDeclaredField("isIntestMode");
        resField.setAccessible(true);
        modeField.setAccessible(true);
        Object saved = resField.get(null);
        try {
            // Missing key, "True" and "true": only the exact lowercase value turns test mode on.
            String[] values = {null, "True", "true"};
            boolean[] expected = {false, false, true};
            for (int i = 0; i < values.length; i++) {
                resField.set(null, new BundleWithVariables(bundle(values[i])));
                // The cached flag is cleared so that isIntestMode reads the swapped bundle again.
                modeField.set(null, null);
                assertEquals(values[i], expected[i], Environment.isIntestMode());
            }
        } finally {
            resField.set(null, saved);
            modeField.set(null, null);
        }
    }

    /**
     * The bundle holds TESTMODE only when a value is given; null leaves the key out.
     */
    private static ListResourceBundle bundle(final String testMode) {
        return new ListResourceBundle() {
            protected Object[][] getContents() {
                return testMode == null ? new Object[0][] : new Object[][] {{"TESTMODE", testMode}};
            }
        };
    }
}
