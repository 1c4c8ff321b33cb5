// Stand-in for the MIB parser library's loader. Reads one SMIv2 module holding OBJECT IDENTIFIER
// assignments and macro value assignments (NOTIFICATION-TYPE with its DESCRIPTION), names
// imported from SNMPv2-SMI resolved to their RFC 2578 values.
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.percederberg.mibble.snmp.SnmpNotificationType;

/**
 * Reads one SMIv2 module: tokenize turns the text into tokens, parseModule fills an ordered map of
 * definitions with the raw tokens between their braces, and resolve turns each one into a dotted
 * object identifier, memoizing results in oids and logging unresolved names rather than throwing.
 * Unlike the real MIB library, which parses full SMI and loads imported modules, this stub knows
 * only value assignments, and only the SNMPv2-SMI names hard-coded here.
 */
public class MibLoader {
    /** The object identifiers SNMPv2-SMI (RFC 2578) defines. */
    private static final Map<String, String> SNMPV2_SMI = new HashMap<>();
    static {
        SNMPV2_SMI.put("org", "1.3");
        SNMPV2_SMI.put("dod", "1.3.6");
        SNMPV2_SMI.put("internet", "1.3.6.1");
        SNMPV2_SMI.put("directory", "1.3.6.1.1");
        SNMPV2_SMI.put("mgmt", "1.3.6.1.2");
        SNMPV2_SMI.put("mib-2", "1.3.6.1.2.1");
        SNMPV2_SMI.put("transmission", "1.3.6.1.2.1.10");
        SNMPV2_SMI.put("experimental", "1.3.6.1.3");
        SNMPV2_SMI.put("private", "1.3.6.1.4");
        SNMPV2_SMI.put("enterprises", "1.3.6.1.4.1");
        SNMPV2_SMI.put("security", "1.3.6.1.5");
        SNMPV2_SMI.put("snmpV2", "1.3.6.1.6");
        SNMPV2_SMI.put("snmpDomains", "1.3.6.1.6.1");
        SNMPV2_SMI.put("snmpProxys", "1.3.6.1.6.2");
        SNMPV2_SMI.put("snmpModules", "1.3.6.1.6.3");
    }

    private File file;
    private MibLoaderLog log;
    private List<Token> tokens;
    private int pos;

    public Mib load(File file) throws IOException, MibLoaderException {
        this.file = file;
        log = new MibLoaderLog();
        tokens = tokenize(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        pos = 0;
        Map<String, Definition> defs = new LinkedHashMap<>();
        Set<String> imported = new HashSet<>();
        try {
            parseModule(defs, imported);
        } catch (SyntaxError e) {
            log.addError(file, e.line, e.getMessage());
            throw new MibLoaderException(log);
        }
        Map<String, String> oids = new HashMap<>();
        Map<String, MibValueSymbol> symbols = new LinkedHashMap<>();
        for (Definition d : defs.values()) {
            String oid = resolve(d, defs, imported, oids, new HashSet<String>());
            if (oid != null)
                symbols.put(d.name, new MibValueSymbol(d.name, oid, d.type));
        }
        if (log.errorCount() > 0)
            throw new MibLoaderException(log);
        return new Mib(symbols);
    }

    /** name DEFINITIONS ::= BEGIN [IMPORTS ... ;] assignments END */
    private void parseModule(Map<String, Definition> defs, Set<String> imported) throws SyntaxError {
        next();
        expect("DEFINITIONS");
        expect("::=");
        expect("BEGIN");
        if (peek().is("IMPORTS")) {
            next();
            List<String> names = new ArrayList<>();
            while (!peek().is(";")) {
                Token t = next();
                if (t.is("::="))
                    throw new SyntaxError(t.line, "';' expected at the end of IMPORTS");
                if (t.is(",")) continue;
                if (t.is("FROM")) {
                    Token module = next();
                    // An IMPORTS clause naming any module other than SNMPv2-SMI fails here. The
                    // real library would look that module up on its search path and load it.
                    if (!module.is("SNMPv2-SMI"))
                        throw new SyntaxError(module.line, "couldn't find MIB module '" + module.text + "'");
                    imported.addAll(names);
                    names.clear();
                } else {
                    names.add(t.text);
                }
            }
            next();
        }
        while (!peek().is("END")) {
            Token name = next();
            // Type assignments, such as TEXTUAL-CONVENTION definitions whose names start with an
            // upper-case letter, are rejected here, although the real library accepts them.
            if (name.string || !Character.isLowerCase(name.text.charAt(0)))
                throw new SyntaxError(name.line, "value name expected, found '" + name.text + "'");
            Definition d = new Definition(name);
            Token t = next();
            if (t.is("::="))
                throw new SyntaxError(name.line, "type expected before '::=' for '" + name.text + "'");
            String typeName = t.is("OBJECT") && peek().is("IDENTIFIER") ? "OBJECT IDENTIFIER" : t.text;
            String description = null;
            while (!(t = next()).is("::=")) {
                if (t.is("DESCRIPTION") && peek().string)
                    description = next().text;
            }
            if (typeName.equals("NOTIFICATION-TYPE")) {
                if (description == null)
                    throw new SyntaxError(name.line, "DESCRIPTION missing in '" + name.text + "'");
                d.type = new SnmpNotificationType(description);
            } else {
                d.type = new MibType(typeName);
            }
            expect("{");
            while (!(t = next()).is("}"))
                d.components.add(t);
            if (defs.put(d.name, d) != null)
                throw new SyntaxError(name.line, "'" + name.text + "' defined twice");
        }
    }

    /** The dotted value of a definition's { parent n ... }, null (and an error logged) if none. */
    private String resolve(Definition d, Map<String, Definition> defs, Set<String> imported,
                           Map<String, String> oids, Set<String> visiting) {
        if (visiting.contains(d.name)) {
            log.addError(file, d.line, "circular object identifier '" + d.name + "'");
            return null;
        }
        if (oids.containsKey(d.name))
            return oids.get(d.name);
        visiting.add(d.name);
        oids.put(d.name, null);                     // until resolved: a failure is logged once
        StringBuilder sb = new StringBuilder();
        List<Token> c = d.components;
        for (int i = 0; i < c.size(); i++) {
            Token t = c.get(i);
            String part;
            if (isNumber(t)) {
                part = t.text;
            } else if (i + 3 < c.size() && c.get(i + 1).is("(") && isNumber(c.get(i + 2))
                       && c.get(i + 3).is(")")) {
                part = c.get(i + 2).text;          // name(number)
                i += 3;
            } else if (i == 0 && defs.containsKey(t.text)) {
                part = resolve(defs.get(t.text), defs, imported, oids, visiting);
                if (part == null) return null;
            } else if (i == 0 && imported.contains(t.text) && SNMPV2_SMI.containsKey(t.text)) {
                part = SNMPV2_SMI.get(t.text);
            } else if (i == 0 && t.is("iso")) {
                part = "1";
            } else {
                log.addError(file, t.line, "undefined symbol '" + t.text + "' in '" + d.name + "'");
                return null;
            }
            sb.append(sb.length() == 0 ? "" : ".").append(part);
        }
        if (sb.length() == 0) {
            log.addError(file, d.line, "empty object identifier for '" + d.name + "'");
            return null;
        }
        oids.put(d.name, sb.toString());
        return sb.toString();
    }

    private static boolean isNumber(Token t) {
        return !t.string && t.text.matches("[0-9]+");
    }

    private Token peek() throws SyntaxError {
        if (pos >= tokens.size())
            throw new SyntaxError(tokens.isEmpty() ? 1 : tokens.get(tokens.size() - 1).line, "unexpected end of file");
        return tokens.get(pos);
    }

    private Token next() throws SyntaxError {
        Token t = peek();
        pos++;
        return t;
    }

    private void expect(String text) throws SyntaxError {
        Token t = next();
        if (!t.is(text))
            throw new SyntaxError(t.line, "'" + text + "' expected, found '" + t.text + "'");
    }

    /** ASN.1 tokens: names and numbers, "quoted text", ::=, single symbols; -- comments dropped. */
    private static List<Token> tokenize(String s) {
        List<Token> out = new ArrayList<>();
        int line = 1;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            if (ch == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(ch)) {
                i++;
            } else if (s.startsWith("--", i)) {
                int end = i + 2;
                while (end < s.length() && s.charAt(end) != '\n' && !s.startsWith("--", end))
                    end++;
                i = s.startsWith("--", end) ? end + 2 : end;
            } else if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                int start = line;
                i++;
                while (i < s.length() && !(s.charAt(i) == '"' && !s.startsWith("\"\"", i))) {
                    if (s.startsWith("\"\"", i)) {
                        sb.append('"');
                        i += 2;
                        continue;
                    }
                    if (s.charAt(i) == '\n') line++;
                    sb.append(s.charAt(i++));
                }
                i++;
                out.add(new Token(stripIndent(sb.toString()), start, true));
            } else if (s.startsWith("::=", i)) {
                out.add(new Token("::=", line, false));
                i += 3;
            } else if (Character.isLetterOrDigit(ch)) {
                int end = i;
                while (end < s.length() && (Character.isLetterOrDigit(s.charAt(end))
                        || (s.charAt(end) == '-' && !s.startsWith("--", end))))
                    end++;
                out.add(new Token(s.substring(i, end), line, false));
                i = end;
            } else {
                out.add(new Token(String.valueOf(ch), line, false));
                i++;
            }
        }
        return out;
    }

    /** Text of a quoted string, continuation lines without their leading blanks. */
    private static String stripIndent(String text) {
        String[] lines = text.split("\r?\n", -1);
        StringBuilder sb = new StringBuilder(lines[0]);
        for (int k = 1; k < lines.length; k++)
            sb.append('\n').append(lines[k].replaceFirst("^[ \t]+", ""));
        return sb.toString();
    }

    private static final class Token {
        final String text;
        final int line;
        final boolean string;

        Token(String text, int line, boolean string) {
            this.text = text;
            this.line = line;
            this.string = string;
        }

        boolean is(String s) {
            return !string && text.equals(s);
        }
    }

    private static final class Definition {
        final String name;
        final int line;
        MibType type;
        final List<Token> components = new ArrayList<>();

        Definition(Token name) {
            this.name = name.text;
            this.line = name.line;
        }
    }

    private static final class SyntaxError extends Exception {
        final int line;

        SyntaxError(int line, String message) {
            super(message);
            this.line = line;
        }
    }
}
