/*
 * Checks the exact text from XMLEncoder's three escaping routines and from the error catalogue's
 * XML and string forms. Each assertion compares a whole expected string, so any change in escaping
 * or format shows up.
 */
package svc.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import svc.common.errors.ErrorTypes;
import svc.common.errors.SVCError;

/** XML escaping and the error catalogue's text forms. */
public class XmlHelpersTest {

    @Test
    public void xmlEncodeEscapesQuotesOnlyWhenAsked() {
        // With the flag true, both quote kinds become entities along with <, > and &. With false,
        // only <, > and & are escaped. A null input comes back as null.
        assertEquals("a&quot;b&#039;&lt;c&gt;&amp;", XMLEncoder.xmlEncode("a\"b'<c>&", true));
        assertEquals("a\"b'&lt;c&gt;&amp;", XMLEncoder.xmlEncode("a\"b'<c>&", false));
        assertNull(XMLEncoder.xmlEncode(null, true));
    }

    @Test
    public void utf2asciiWritesFourHexDigitsFrom177() {
        // 176 stays, 177 and above become \\uXXXX; whatever the number of hex digits
        assertEquals("a\u00b0\\u00b1;\\u00e9;\\u00ff;\\u0100;\\u20ac;",
                XMLEncoder.utf2ascii("a\u00b0\u00b1\u00e9\u00ff\u0100\u20ac"));
    }

    @Test
    public void utf2htmlEscapesAndWritesDecimalFrom160() {
        // The newline becomes an escaped line break, while the single quote, the space and control
        // character 0x9F pass through. Code points from 160 up become decimal references, for
        // example é gives 233.
        assertEquals("&quot;'&lt;b&gt;&amp;&lt;br/&gt; \u009f&#160;&#233;&#8364;",
                XMLEncoder.utf2html("\"'<b>&\n \u009f\u00a0\u00e9\u20ac"));
    }

    @Test
    public void svcErrorXmlAndText() {
        assertEquals("<error type=\"F\" code=\"401\">Pas de chemin de certification</error>\n",
                ErrorTypes.VERCAC_NO_PATH.toXml().toString());
        // A catalogue entry's text starts with an empty component before the first dash. A built
        // SVCError puts its component name there, and a negative code prints as it is.
        assertEquals(" - F - 401 : Pas de chemin de certification", ErrorTypes.VERCAC_NO_PATH.toString());
        assertEquals("VERCER - T - -3 : base", new SVCError(-3, "base", 'T', "VERCER").toString());
    }
}
