/*
 * Checks that Misc.isValidOID accepts dotted numeric identifiers such as 1.3 and rejects letters,
 * the empty string, an empty arc and a trailing dot.
 */
package svc.common.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Misc.isValidOID, through codec.asn1.ASN1ObjectIdentifier. */
public class MiscOidTest {

    @Test
    public void dottedOidsOnly() {
        assertTrue(Misc.isValidOID("1.3.6.1"));
        assertTrue(Misc.isValidOID("1.3"));
        assertFalse(Misc.isValidOID("abc"));
        assertFalse(Misc.isValidOID(""));
        assertFalse(Misc.isValidOID("1.3..6"));
        assertFalse(Misc.isValidOID("1.3.6."));
    }
}
