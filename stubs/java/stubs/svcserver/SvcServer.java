/*
 * Stand-in for the SVC certificate validation server, whose code is not in this repository.
 * The JDK's HttpServer on a loopback port answers the POST of svc.clients.ClientSvc
 * (application/svc-request) and validates the certificate with the project's own classes:
 * request checks, validity dates, issuer and signature against the CA in the database
 * (CAManager), revocation in revoline_<idca>; errors are ErrorTypes codes written by
 * SVCError.toXml(); the <svcresponse> text is signed with SigRep.signAndBase64 and the reply
 * carries Crypto's certificate.
 * Start: ./svc stubs.svcserver.SvcServer [port]   (default 8480, url http://127.0.0.1:8480/svc)
 */
package stubs.svcserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import svc.common.crypto.Crypto;
import svc.common.crypto.SigRep;
import svc.common.environment.Environment;
import svc.common.errors.ErrorTypes;
import svc.common.errors.SVCError;
import svc.common.tools.DBSource;
import svc.common.tools.XMLEncoder;
import svc.crl2db.CAManager;
import svc.crl2db.CRLData;

/**
 * Answers each request on a pooled thread. handle returns 405 for any method other than POST and
 * 500 for a RuntimeException; otherwise it passes the body to reply and sends the signed XML it
 * returns. reply and validate share one error list, so the status is valid only when no check
 * added an error. An incomplete request, an unreadable certificate or an unknown issuer ends
 * validate early. Date errors do not end it, so a signature or revocation error can follow them.
 * An unsupported or missing version is answered as 2.50, and the reply goes unsigned when Crypto
 * has no private key.
 */
public class SvcServer {

    public static final int DEFAULT_PORT = 8480;

    private static final Logger logger = Logger.getLogger(SvcServer.class);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(16);

    public SvcServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
        logger.info("serveur SVC a l'ecoute sur http://127.0.0.1:" + getPort() + "/svc");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] reply = reply(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply);
            os.close();
        } catch (RuntimeException e) {
            logger.error("requete SVC", e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Validates one request and gives the whole (signed) reply. */
    String reply(String request) {
        List<SVCError> errors = new ArrayList<SVCError>();
        String version = "2.50";
        String nonce = "";
        Document doc = null;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request)));
        } catch (Exception e) {
            errors.add(ErrorTypes.PILOTE_UNABLE_TO_PARSE_REQUEST);
        }
        if (doc != null) {
            Element root = doc.getDocumentElement();
            nonce = text(root, "nonce");
            NodeList svc = root.getElementsByTagName("svc");
            String askedVersion = svc.getLength() == 0 ? "" : ((Element) svc.item(0)).getAttribute("version");
            if (!"2.50".equals(askedVersion) && !"3.00".equals(askedVersion)) {
                errors.add(ErrorTypes.PILOTE_NOT_SUPPORTED_XML_REQUEST_VERSION);
            } else {
                version = askedVersion;
                validate(root, errors);
            }
        }
        StringBuffer resp = new StringBuffer();
        resp.append("<svcresponse>\n");
        resp.append("<svc version=\"").append(version).append("\"/>\n");
        resp.append("<nonce>").append(XMLEncoder.xmlEncode(nonce, false)).append("</nonce>\n");
        resp.append("<date>").append(now()).append("</date>\n");
        resp.append("<status>").append(errors.isEmpty() ? "valid" : "invalid").append("</status>\n");
        for (SVCError e : errors)
            resp.append(e.toXml());
        resp.append("</svcresponse>");
        logger.info("requete SVC version " + version + " nonce " + nonce + " : "
                + (errors.isEmpty() ? "valid" : "invalid " + errors));

        StringBuffer reply = new StringBuffer("<?xml version=\"1.0\"?>\n<svcreply>\n");
        reply.append(resp).append("\n");
        Crypto crypto = Crypto.getInstance();
        if (crypto != null && crypto.hasPrivateKey()) {
            String signature = SigRep.signAndBase64(resp.toString());
            if (signature != null) {
                reply.append("<signature>").append(signature).append("</signature>\n");
                reply.append("<certificate>").append(crypto.getSvcCertificatePem()).append("</certificate>\n");
            }
        } else {
            logger.error("pas de cle de signature (va.path): reponse non signee");
        }
        reply.append("</svcreply>\n");
        return reply.toString();
    }

    private static void validate(Element root, List<SVCError> errors) {
        String pem = text(root, "certificate");
        if (text(root, "trustdom").isEmpty() || text(root, "validationpolicy").isEmpty() || pem.isEmpty()) {
            errors.add(ErrorTypes.PILOTE_INCOMPLETE_XML_REQUEST);
            return;
        }
        X509Certificate cert;
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            errors.add(ErrorTypes.PILOTE_UNABLE_TO_PARSE_CERT);
            return;
        }
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException e) {
            errors.add(ErrorTypes.VERCER_CERT_EXPIRED);
        } catch (CertificateNotYetValidException e) {
            errors.add(ErrorTypes.VERCER_CERT_NOT_YET_VALID);
        }
        String issuerDn = cert.getIssuerDN().toString();
        try {
            X509Certificate ca = CAManager.getCACertificateFromDB(issuerDn);
            if (ca == null) {
                errors.add(ErrorTypes.VERCER_UNKNOWN_AC);
                return;
            }
            try {
                cert.verify(ca.getPublicKey());
            } catch (GeneralSecurityException e) {
                errors.add(ErrorTypes.VERCER_SIGNATURE_INCORRECT);
            }
            String idca = CAManager.getCaID(issuerDn);
            if (idca != null && CRLData.isTablePresentRevoline(Integer.parseInt(idca))
                    && isRevoked(idca, cert.getSerialNumber().toString())) {
                errors.add(ErrorTypes.VALREV_REVOQUED);
            }
        } catch (Exception e) {
            logger.error("base de donnees", e);
            errors.add(ErrorTypes.PILOTE_SQL_EXCEPTION);
        }
    }

    private static boolean isRevoked(String idca, String certnum) throws Exception {
        Connection con = DBSource.getFrontOfficeConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("select certnum from revoline_" + Integer.parseInt(idca) + " where certnum=?");
            ps.setString(1, certnum);
            rs = ps.executeQuery();
            return rs.next();
        } finally {
            DBSource.close(rs);
            DBSource.close(ps);
            DBSource.close(con);
        }
    }

    // texte du premier element de ce nom, "" s'il n'y en a pas
    private static String text(Element root, String name) {
        NodeList nl = root.getElementsByTagName(name);
        return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
    }

    private static String now() {
        Environment.getInstance();
        SimpleDateFormat df = Environment.getResponseXMLDateFormat();
        synchronized (df) {
            return df.format(new Date());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SvcServer s = new SvcServer(port);
        s.start();
        System.out.println("SvcServer: http://127.0.0.1:" + s.getPort() + "/svc (Ctrl-C pour arreter)");
    }
}
