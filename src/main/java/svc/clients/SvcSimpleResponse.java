/*
 * Parses a certificate validation service reply: the XML is parsed into a DOM, the svcresponse
 * element's nonce, date, status and error entries are read into fields, and the reply's signature
 * text and PEM certificate are kept for checking. The exact svcresponse substring is cut from the
 * raw reply rather than rebuilt from the DOM, so a verifier can work on the characters as
 * received. All parsing happens in the constructor. The getters only return what it stored, except
 * getBytesSignature, which decodes Base64 on each call. A null reply, malformed XML, missing
 * svcresponse tags or an unreadable certificate are all reported as SAXException.
 */
package svc.clients;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reponse du service de validation de certificats (SVC), analysee :
 * &lt;svcreply&gt;&lt;svcresponse&gt;...&lt;/svcresponse&gt;&lt;signature/&gt;&lt;certificate/&gt;&lt;/svcreply&gt;
 */
public class SvcSimpleResponse {

    /**
     * Plain literal markers for a string search, so the reply must contain the tags written
     * exactly like this, without attributes or spaces inside them.
     */
    private static final String START = "<svcresponse>";
    private static final String END = "</svcresponse>";

    private final String xmlSvcresponse;
    private String nonce;
    private String date;
    private String status;
    /**
     * One line per error element, each ending in a newline; it stays empty when there are no
     * errors, and toString appends it as is.
     */
    private final StringBuffer errors = new StringBuffer();
    private String signature;
    private X509Certificate svcCertificate;

    public SvcSimpleResponse(String reply) throws SAXException {
        // A null reply is rejected before parsing, so callers get the same exception type as for
        // malformed XML.
        if (reply == null)
            throw new SAXException("reponse SVC vide");
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(reply)));
        } catch (ParserConfigurationException e) {
            // Configuration and I/O failures are wrapped so the constructor declares only
            // SAXException.
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
        // indexOf finds the first occurrence of each tag; end < begin rejects a closing tag placed
        // before the opening one. Example: begin 40 and end 200 cut characters 40 up to 214, since
        // END is 14 characters long.
        int begin = reply.indexOf(START);
        int end = reply.indexOf(END);
        if (begin < 0 || end < begin)
            throw new SAXException("element svcresponse absent de la reponse SVC");
        // le texte signe, tel que recu
        xmlSvcresponse = reply.substring(begin, end + END.length());

        Element root = doc.getDocumentElement();
        // Takes the first svcresponse element in document order under the root.
        Element resp = (Element) root.getElementsByTagName("svcresponse").item(0);
        // Each of these fields is null when its element is absent, as text() returns.
        nonce = text(resp, "nonce");
        date = text(resp, "date");
        status = text(resp, "status");
        // getElementsByTagName searches all descendants, so error elements at any depth under
        // svcresponse are collected.
        NodeList errs = resp.getElementsByTagName("error");
        for (int i = 0; i < errs.getLength(); i++) {
            Element e = (Element) errs.item(i);
            errors.append("error: type=").append(e.getAttribute("type"))
                  .append(" code=").append(e.getAttribute("code"))
                  .append(" : ").append(e.getTextContent()).append("\n");
        }
        // signature and certificate are looked up from the root, so they are found wherever they
        // sit in the reply.
        signature = text(root, "signature");
        // A whitespace-only signature is turned into null, so getBytesSignature and callers treat
        // it as absent.
        if (signature != null && signature.trim().length() == 0)
            signature = null;
        String pem = text(root, "certificate");
        // An absent or blank certificate leaves svcCertificate null instead of failing.
        if (pem != null && pem.trim().length() > 0) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The trimmed PEM text is passed as ASCII bytes; the X.509 CertificateFactory
                // accepts Base64 text framed by BEGIN/END lines.
                svcCertificate = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(pem.trim().getBytes(StandardCharsets.US_ASCII)));
            } catch (CertificateException e) {
                // A certificate that cannot be decoded makes the whole reply fail to parse.
                throw new SAXException("certificat du SVC illisible: " + e.getMessage());
            }
        }
    }

    // texte du premier element de ce nom sous parent, null s'il n'y en a pas
    private static String text(Element parent, String name) {
        NodeList nl = parent.getElementsByTagName(name);
        if (nl.getLength() == 0)
            return null;
        // getTextContent joins all descendant text, including surrounding whitespace.
        return nl.item(0).getTextContent();
    }

    public String getXmlSvcresponse() {
        return xmlSvcresponse;
    }

    public String getSignature() {
        return signature;
    }

    public byte[] getBytesSignature() {
        if (signature == null)
            return null;
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // a signature wrapped over several lines still decodes.
        return Base64.getMimeDecoder().decode(signature);
    }

    public X509Certificate getSvcCertificate() {
        return svcCertificate;
    }

    /**
     * Prints nonce, date and status, with "null" for absent ones, then the error lines; the tests
     * match this exact layout.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("nonce: ").append(nonce).append("\n");
        sb.append("date: ").append(date).append("\n");
        sb.append("status: ").append(status).append("\n");
        sb.append(errors);
        return sb.toString();
    }
}
