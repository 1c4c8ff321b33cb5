/*
 * Sends certificate validation requests as XML over HTTP POST and reads back the XML reply,
 * optionally parsing it into an SvcSimpleResponse and checking its signature. Each request path
 * wraps the next: the certificate is PEM-encoded, placed with trust domain, policy, nonce and
 * optional oidpc into an XML body, then posted and read back as text. The overloads without a URL
 * first load the server address once from a resource bundle into static state. main reads
 * key=value arguments, loads a certificate file and prints the parsed reply with its signature
 * result.
 */
package svc.clients;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.xml.sax.SAXException;

import svc.common.tools.NoCarriageReturnBase64Encoder;

/**
 * Classe qui envoie des requêtes au service de validation de certificats (SVC)
 * et analyse les réponses du SVC (fichiers XML)
 */

public final class ClientSvc {
    /**
     * Static state shared by the overloads that take no URL; both fields stay null until
     * getUrlFromFile first runs.
     */
    private static ResourceBundle props = null;
    private static String urlServer = null;
    /**
     * Used both to rejoin reply lines and to separate the PEM header, body and footer.
     */
    private static final String newLine = "\n";

    /**
     * Looks up the bundle by its package-qualified name first and falls back to the unqualified
     * name. A MissingResourceException from the fallback or from the "url" key reaches the caller.
     * Because props is set before the key is read, a later call does not try again.
     */
    private static void getUrlFromFile() {

        if (props == null) {
            try {
                props = ResourceBundle.getBundle("svc.clients.clientSvc");
            } catch (MissingResourceException mrsc) {
                props = ResourceBundle.getBundle("clientSvc");
            }
            urlServer = props.getString("url");
        }
    }

   /**
    * initConnection
    *
    * @param strURL String
    * @param contentLength int
    * @throws IOException
    * @return HttpURLConnection
    */
  private static HttpURLConnection initConnection(String strURL,  int contentLength
                                                 ) throws IOException {

    // Only prepares the connection; the declared Content-Length must match the bytes the caller
    // writes, so it is passed in rather than computed here.
    URL url = null;
    HttpURLConnection connection = null;


    url = new URL(strURL);
    connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/svc-request");
    connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
    connection.setDoOutput(true);
    connection.setDoInput(true);
    connection.setUseCaches(false);
    // This is a static setting that applies to every HttpURLConnection in the JVM, so a redirect
    // reply is returned as is instead of being followed.
    HttpURLConnection.setFollowRedirects(false);
    connection.setAllowUserInteraction(false);
    return connection;
  }


  /**
   * sendXmlRequest
   *
   * @param certificate X509Certificate
   * @param trustDomain String
   * @param validationPolicy String
   * @param nonce String
   * @param oidpc String
   * @throws IOException
   * @return String
   */
  public static String sendXmlRequest(X509Certificate certificate, String trustDomain,
                                      String validationPolicy, String nonce, String oidpc
                                      ) throws IOException {

    // Must run first, because urlServer is null until the bundle has been read.
    getUrlFromFile();
    return sendXmlRequest(urlServer, certificate, trustDomain, validationPolicy, nonce, oidpc);
  }



  /**
   * sendXmlRequest
   *
   * @param url String
   * @param certificate X509Certificate
   * @param trustDomain String
   * @param validationPolicy String
   * @param nonce String
   * @param oidpc String
   * @throws IOException
   * @return String
   */
  public static String sendXmlRequest(String url, X509Certificate certificate, String trustDomain,
                                      String validationPolicy, String nonce, String oidpc
                                      ) throws IOException {

    String request = null;
    try {
      // Encoder le certificat au format PEM: -----BEGIN CERTIFICATE----- ... -----END CERTIFICATE-----
        request = x509EncodeToPem(certificate);
    }
    catch (CertificateEncodingException cee) {
      // The encoding failure is rethrown as IOException so that callers deal with only one checked
      // type.
      throw new IOException(cee.getMessage());
    }
    // Construction de la requête XML avec la forme pem du certificat, puis envoi à l'url.
    request = buildXmlRequest(request, trustDomain, validationPolicy, nonce, oidpc);

    return (sendXmlRequest(url, request));
  }


  /**
   * sendXmlRequest
   *
   * @param url String
   * @param xmlRequest String
   * @throws IOException
   * @return String
   */
  public static String sendXmlRequest(String url, String xmlRequest
                                      ) throws IOException {

    String line = null;
    HttpURLConnection conn = null;
    BufferedReader reader = null;
    DataOutputStream doStream = null;
    InputStream inStream = null;
    InputStreamReader isReader = null;

    try {
      // Content-Length is counted in UTF-8 bytes, not characters; for example, "é" counts as 2.
      byte[] xmlReqEnc = xmlRequest.getBytes("UTF-8");
      conn = initConnection(url,  xmlReqEnc.length);
      StringBuffer out = new StringBuffer();
      // --- envoyer la requête

      doStream = new DataOutputStream(conn.getOutputStream());
      // The body is written and flushed before getInputStream, which completes the request and
      // waits for the reply.
      doStream.write(xmlReqEnc);
      doStream.flush();
      inStream = conn.getInputStream();
      isReader = new InputStreamReader(inStream, "UTF-8");
      reader = new BufferedReader(isReader);

      // Each line is added back with "\n", so CRLF line ends become LF and a non-empty reply
      // always ends with a newline.
      while ( (line = reader.readLine()) != null) {
          out.append(line);
          out.append(newLine);
      }

      // A status of 400 or more becomes an IOException carrying the HTTP reason phrase, and the
      // text already read is discarded.
      if (conn.getResponseCode() >= 400) {
        throw new IOException(conn.getResponseMessage());
      }
      return (out.toString());
    }
    finally {
      // Close errors are swallowed so they cannot replace the returned text or an exception
      // already in flight; disconnect then releases the connection.
      try {
       if (reader != null)
         reader.close();
      }
      catch (IOException ex) {
      }
      try {
       if (doStream != null)
         doStream.close();
      }
      catch (IOException ex1) {
      }
      if (conn != null)
        conn.disconnect();
    }
  }


  /**
   * sendAndParseXmlRequest
   *
   * @param certificate X509Certificate
   * @param trustDomain String
   * @param validationPolicy String
   * @param nonce String
   * @param oidpc String
   * @throws SAXException
   * @throws IOException
   * @return SvcSimpleResponse
   */
  public static SvcSimpleResponse sendAndParseXmlRequest(X509Certificate certificate,
                                                         String trustDomain,
                                                         String validationPolicy, String nonce,
                                                         String oidpc) throws
      SAXException, IOException {

    getUrlFromFile();
    return sendAndParseXmlRequest(urlServer, certificate, trustDomain, validationPolicy, nonce, oidpc);

  }



  /**
   * sendAndParseXmlRequest
   *
   * @param url String
   * @param certificate X509Certificate
   * @param trustDomain String
   * @param validationPolicy String
   * @param nonce String
   * @param oidpc String
   * @throws SAXException
   * @throws IOException
   * @return SvcSimpleResponse
   */
  public static SvcSimpleResponse sendAndParseXmlRequest(String url, X509Certificate certificate,
                                                         String trustDomain,
                                                         String validationPolicy, String nonce,
                                                         String oidpc) throws
      SAXException, IOException {

    String reply = sendXmlRequest(url, certificate, trustDomain, validationPolicy, nonce, oidpc);
    // Parsing errors from the SvcSimpleResponse constructor reach the caller as SAXException.
    SvcSimpleResponse response = new SvcSimpleResponse(reply);

    return response;
  }


  /**
   * sendAndParseXmlRequest
   *
   * @param url String
   * @param xmlRequest String
   * @throws SAXException
   * @throws IOException
   * @return SvcSimpleResponse
   */
  public static SvcSimpleResponse sendAndParseXmlRequest(String url,
                                                         String xmlRequest) throws
      SAXException, IOException {

    // The caller supplies the complete XML body here, so no certificate encoding or escaping takes
    // place.
    String svcresponse =  sendXmlRequest(url, xmlRequest);

    // Methode du constructeur de l'objet SvcSimpleResponse :
    SvcSimpleResponse response = new SvcSimpleResponse(svcresponse);

    return response;
  }


  /**
   * buildXmlRequest
   *
   * @param certificate String
   * @param trustDomain String
   * @param validationPolicy String
   * @param nonce String
   * @param oidpc String
   * @return String
   */
  private static String buildXmlRequest(String certificate, String trustDomain,
                                       String validationPolicy, String nonce, String oidpc) {

    // Builds the request body in a fixed element order: svc version, trustdom, validationpolicy,
    // certificate, nonce, then the optional oidpc.
    StringBuffer xmlRequest = new StringBuffer();

    xmlRequest.append("<?xml version=\"1.0\"?>\n");
    xmlRequest.append("<certvalidation>\n");

    // A non-empty oidpc selects version 3.00 and adds the oidpc element; null or "" gives 2.50
    // with no oidpc element.
    if ( (oidpc != null) && !oidpc.equals("")) {
      // XSD 3.00
      xmlRequest.append("<svc version=\"3.00\"/>\n");
    }
    else {
      // XSD 2.50
      xmlRequest.append("<svc version=\"2.50\"/>\n");
    }

    xmlRequest.append("<trustdom>");
    // A null trust domain, policy or nonce leaves its element empty rather than omitting it.
    if (trustDomain != null)
      xmlRequest.append(escapeXml(trustDomain));
    xmlRequest.append("</trustdom>\n");
    xmlRequest.append("<validationpolicy>");
    if (validationPolicy != null)
      xmlRequest.append(escapeXml(validationPolicy));
    xmlRequest.append("</validationpolicy>\n");
    xmlRequest.append("<certificate>");
    // The certificate goes in unescaped; it is the PEM text built by x509EncodeToPem.
    xmlRequest.append(certificate);
    xmlRequest.append("</certificate>\n");
    xmlRequest.append("<nonce>");
    if (nonce != null)
      xmlRequest.append(escapeXml(nonce));
    xmlRequest.append("</nonce>\n");
    if ( (oidpc != null) && !oidpc.equals("")) {
      xmlRequest.append("<oidpc>");
      xmlRequest.append(escapeXml(oidpc));
      xmlRequest.append("</oidpc>\n");
    }
    xmlRequest.append("</certvalidation>\n");

    return (xmlRequest.toString());
  }


  // Echappe les caracteres speciaux XML d'une valeur inseree dans la requete
  private static String escapeXml(String value) {
    // The ampersand is replaced first so the entities added by the later replacements are not
    // escaped again; for example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left unchanged, which
    // is enough for element content.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }


  /**
   * x509EncodeToPem
   *
   * @param certificate X509Certificate
   * @throws CertificateEncodingException
   * @return String
   */
  private static String x509EncodeToPem(X509Certificate certificate) throws CertificateEncodingException {
    NoCarriageReturnBase64Encoder base64Encoder = new NoCarriageReturnBase64Encoder();
    byte[] encodedCert = certificate.getEncoded();
    // The DER bytes are base64-encoded, then placed between header and footer lines joined with
    // "\n", with no trailing newline.
    String pemCert = base64Encoder.encode(encodedCert);
    return ("-----BEGIN CERTIFICATE-----" + newLine + pemCert + newLine +
            "-----END CERTIFICATE-----");
  }



  /**
   * main()
   *
   * @param args String[]
   */
  public static void main(String[] args) {
    // With fewer than four arguments only the usage line is printed; the count does not check
    // which keys are present.
    if (args.length < 4) {
       System.out.println("Usage: cert=[fichier du certificat] dc=[domaine de confiance] " +
                           "pv=[politique de validation] nonce=[identifiant] oidpc=[identifiant]");
    }
    else {
      try {
        File _fileCert = null;
        String _dc = null;
        String _pv = null;
        String _nonce =  null;
        String _oidpc = null;

        for (int i = 0; i < args.length; i++) {
          // Keys are matched by prefix without regard to case and values are kept as given, so
          // "DC=x" sets _dc to "x". Unknown arguments are ignored.
          if (args[i].toLowerCase().startsWith("cert="))
            _fileCert = new File(args[i].substring(5));
          else if (args[i].toLowerCase().startsWith("dc="))
            _dc = args[i].substring(3);
          else if (args[i].toLowerCase().startsWith("pv="))
            _pv = args[i].substring(3);
          else if (args[i].toLowerCase().startsWith("nonce="))
            _nonce = args[i].substring(6);
          else if (args[i].toLowerCase().startsWith("oidpc="))
            _oidpc = args[i].substring(6);
        }
        // The server address comes from the resource bundle, since main accepts no URL argument.
        testSendAndParseXmlRequest(readX509(_fileCert), _dc, _pv, _nonce, _oidpc);
      }
      catch (IOException ioex) {
        ioex.printStackTrace();
      }
      catch (GeneralSecurityException gsex) {
        gsex.printStackTrace();
      }
      catch (SAXException saxex) {
        saxex.printStackTrace();
      }
    }
  }



  /**
   * Posts to the configured URL and prints the raw reply text after the optional signature check.
   */
  private static void testSendXmlRequest(X509Certificate certificate,
                                         String trustDomain,
                                         String validationPolicy, String nonce,
                                         String oidpc) throws IOException {
    String reply = sendXmlRequest(certificate, trustDomain, validationPolicy, nonce, oidpc);
    SvcSimpleResponse response = null;
    try {
      response = new SvcSimpleResponse(reply);
    }
    catch (SAXException ex) {
      ex.printStackTrace();
    }
    // vsig stays false when verification throws, so a failed check and a verification error print
    // the same result.
    boolean vsig = false;
    // Si la reponse porte une signature :
    if (response.getSignature() != null) {
      try {
        vsig = verify(response);
      }
      catch (InvalidKeyException inex) {
        inex.printStackTrace();
      }
      catch (NoSuchAlgorithmException nsaex) {
        nsaex.printStackTrace();
      }
      catch (SignatureException sgex) {
        sgex.printStackTrace();
      }
      if (vsig) System.out.println("Signature OK.");
      else System.out.println("Signature non OK.");
    }
    System.out.println(reply);
  }



  private static void testSendAndParseXmlRequest(X509Certificate certificate,
                                           String trustDomain, String validationPolicy,
                                           String nonce, String oidpc) throws
      SAXException, IOException {
    // Prints the parsed object rather than the raw reply; the signature is checked only when the
    // reply carries one.
    SvcSimpleResponse response = sendAndParseXmlRequest(certificate, trustDomain,validationPolicy,
                                                        nonce,oidpc);
    boolean vsig = false;
    // Si la reponse porte une signature :
    if (response.getSignature() != null) {
      try {
        vsig = verify(response);
      }
      catch (InvalidKeyException inex) {
        inex.printStackTrace();
      }
      catch (NoSuchAlgorithmException nsaex) {
        nsaex.printStackTrace();
      }
      catch (SignatureException sgex) {
        sgex.printStackTrace();
      }
      if (vsig)
        System.out.println("Signature OK.");
      else
        System.out.println("Signature non OK.");
    }
    System.out.println("\n___objet SvcSimpleResponse___");
    System.out.println(response);
  }


  /**
   * Asks for the "SUN" provider by name; if it is unavailable, a GeneralSecurityException is
   * thrown. The stream is closed in finally, even when parsing fails.
   */
  private static X509Certificate readX509(File fileCert) throws
      GeneralSecurityException, IOException {
    FileInputStream in = new FileInputStream(fileCert);
    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
      return (X509Certificate) cf.generateCertificate(in);
    }
    finally {
      in.close();
    }
  }


  /**
   * verify
   *
   * @param resp SvcSimpleResponse
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws SignatureException
   * @return boolean
   */
  public static boolean verify(SvcSimpleResponse resp) throws
      NoSuchAlgorithmException,
      InvalidKeyException, SignatureException {

    // Throws instead of returning false when there is no signature, so callers check getSignature
    // first, as both test methods do.
    if (resp.getSignature() == null) {
      throw new SignatureException(
            "Pas de signature a verifier dans la reponse.");
    }
    X509Certificate serverCert = resp.getSvcCertificate();
    String xml = resp.getXmlSvcresponse();
    byte[] signature = resp.getBytesSignature();

    // The algorithm name comes from the server certificate's own signature algorithm, such as
    // SHA256withRSA, and the key comes from that same certificate carried in the response.
    Signature sig = Signature.getInstance(serverCert.getSigAlgName());
    sig.initVerify(serverCert);
    // getBytes() with no charset uses the platform default encoding, so for non-ASCII content the
    // verified bytes depend on the JVM settings.
    sig.update(xml.getBytes());
    return sig.verify(signature);
  }
}
