/*
 * Runs a real openssl ocsp responder for tests on a port the system picks. The constructor builds
 * a CA, a signer and three end certificates with TestPki, and writes them as PEM files into dir
 * next to the signer key and an openssl index file. It then starts the process and reads its
 * output until a line gives the port. After that a daemon thread keeps draining the output. A test
 * calls clear() before a query, then der() on lastRequest or lastResponse to read what openssl
 * wrote, and stop() at the end.
 */
package svc.testutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Object;

/**
 * A real OCSP responder for tests: {@code openssl ocsp -port 0 -text} on an index that holds the
 * certificate of serial 1 as good and serial 2 as revoked (keyCompromise); serial 3 is unknown to it.
 * The last request and response it handled are in {@link #lastRequest} and {@link #lastResponse} (DER).
 */
public final class OcspResponder {

    private static final long DAY = 24L * 3600 * 1000;

    public final X509Certificate ca;
    public final X509Certificate signer;
    public final X509Certificate good;
    public final X509Certificate revoked;
    public final X509Certificate unknown;
    public final File caPem, signerPem, goodPem, revokedPem, unknownPem;
    public final File lastRequest, lastResponse;
    public final String url;

    private final Process process;

    public OcspResponder(File dir) throws Exception {
        Date now = new Date();
        // Every certificate but the CA shares this window, from one day back to 365 days ahead;
        // the index takes its expiry time from to and the revocation time from from.
        Date from = new Date(now.getTime() - DAY), to = new Date(now.getTime() + 365 * DAY);
        KeyPair caKp = TestPki.newKeyPair();
        ca = TestPki.caCert("CN=AC OCSP Test,O=Test,C=FR", caKp);
        KeyPair signerKp = TestPki.newKeyPair();
        // The signer is a non-CA certificate with serial 100 issued by the CA; openssl signs its
        // responses with it (-rsigner, -rkey) and answers for certificates of that CA (-CA).
        signer = TestPki.cert("CN=Repondeur OCSP,O=Test,C=FR", BigInteger.valueOf(100), from, to,
                signerKp.getPublic(), ca, caKp.getPrivate(), false);
        // The three end certificates share one key pair and differ only by subject and serial, so
        // openssl tells their status apart by serial alone.
        KeyPair kp = TestPki.newKeyPair();
        good = TestPki.cert("CN=good,O=Test,C=FR", BigInteger.ONE, from, to, kp.getPublic(), ca, caKp.getPrivate(), false);
        revoked = TestPki.cert("CN=revoked,O=Test,C=FR", BigInteger.valueOf(2), from, to, kp.getPublic(), ca,
                caKp.getPrivate(), false);
        unknown = TestPki.cert("CN=unknown,O=Test,C=FR", BigInteger.valueOf(3), from, to, kp.getPublic(), ca,
                caKp.getPrivate(), false);
        caPem = pem(dir, "ca.pem", ca);
        signerPem = pem(dir, "ocsp.pem", signer);
        goodPem = pem(dir, "good.pem", good);
        revokedPem = pem(dir, "revoked.pem", revoked);
        unknownPem = pem(dir, "unknown.pem", unknown);
        // getEncoded of an RSA private key gives PKCS#8 DER, hence the "PRIVATE KEY" PEM label.
        File key = TestPki.write(dir, "ocsp.key",
                TestPki.pem("PRIVATE KEY", signerKp.getPrivate().getEncoded()).getBytes(StandardCharsets.US_ASCII));
        // The index holds times as two-digit-year UTC text ending in Z, so the formatter is set to
        // UTC rather than the JVM's zone.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String end = f.format(to);
        // Each index line has tab-separated fields: status (V valid, R revoked), expiry,
        // revocation time with reason (empty when valid), hex serial, file name and subject.
        // Serial 03 has no line, so openssl answers unknown for it.
        String index = "V\t" + end + "\t\t01\tunknown\t/CN=good/O=Test/C=FR\n"
                + "R\t" + end + "\t" + f.format(from) + ",keyCompromise\t02\tunknown\t/CN=revoked/O=Test/C=FR\n";
        File idx = TestPki.write(dir, "index.txt", index.getBytes(StandardCharsets.US_ASCII));
        lastRequest = new File(dir, "req.der");
        lastResponse = new File(dir, "resp.der");

        // -port 0 lets the system choose a free port. With -reqout and -respout openssl writes the
        // DER of each request and response to those two files.
        ProcessBuilder pb = new ProcessBuilder("openssl", "ocsp", "-index", idx.getPath(), "-port", "0",
                "-rsigner", signerPem.getPath(), "-rkey", key.getPath(), "-CA", caPem.getPath(), "-reqout", lastRequest.getPath(),
                "-respout", lastResponse.getPath());
        // Merging stderr into stdout puts startup errors into out, and so into the exception
        // message below.
        pb.redirectErrorStream(true);
        process = pb.start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Matcher m = null;
        String line;
        StringBuilder out = new StringBuilder();
        while ((line = in.readLine()) != null) {
            // A line that holds "ACCEPT", then ':' followed by digits and a space, carries the
            // port in group 1. Every earlier line is kept in out.
            m = Pattern.compile("ACCEPT .*:(\\d+) ").matcher(line);
            if (m.find()) {
                break;
            }
            out.append(line).append('\n');
        }
        // A null line means the output ended before any such line, that is the process stopped
        // during startup.
        if (line == null) {
            throw new IOException("openssl ocsp n'a pas demarre: " + out);
        }
        // The URL always points at loopback, whatever address openssl printed.
        url = "http://127.0.0.1:" + m.group(1) + "/";
        // Reading on from the same reader keeps the pipe from filling up, which would block
        // openssl once its buffer is full. The daemon flag keeps this thread from holding the JVM
        // open.
        Thread drain = new Thread() {
            public void run() {
                try {
                    while (in.readLine() != null) {
                        // openssl's progress lines, not needed
                    }
                } catch (IOException e) {
                    // process stopped
                }
            }
        };
        drain.setDaemon(true);
        drain.start();
    }

    /** Forgets the last request and response, before a query whose own ones a test reads. */
    public void clear() {
        // With both files gone, der() waits for the files of the next query and cannot return
        // those of an earlier one.
        lastRequest.delete();
        lastResponse.delete();
    }

    /** The DER openssl wrote to {@code f} (lastRequest / lastResponse), once it is complete. */
    public static byte[] der(File f) throws Exception {
        // Polls up to 100 times with 50 ms pauses, so it gives up after about five seconds.
        for (int i = 0; i < 100; i++) {
            if (f.length() > 0) {
                byte[] b = Files.readAllBytes(f.toPath());
                try {
                    // A file counts as complete when it parses as one ASN.1 object whose DER
                    // encoding is exactly as long as the file. A half-written file either fails to
                    // parse or re-encodes to a different length.
                    if (ASN1Object.fromByteArray(b).getDEREncoded().length == b.length) {
                        return b;
                    }
                } catch (IOException e) {
                    // still being written
                }
            }
            Thread.sleep(50);
        }
        throw new IOException("rien d'ecrit dans " + f);
    }

    public void stop() throws InterruptedException {
        // waitFor returns only once the process has ended, so a test that goes on after stop() no
        // longer shares the port or the files with it.
        process.destroy();
        process.waitFor();
    }


    private static File pem(File dir, String name, X509Certificate cert) throws Exception {
        return TestPki.write(dir, name, TestPki.pem("CERTIFICATE", cert.getEncoded()).getBytes(StandardCharsets.US_ASCII));
    }
}
