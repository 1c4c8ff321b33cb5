package svc.common.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.X509CRL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.environment.EnvironmentFromDB;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.ldap.Ldap;
import svc.crl2db.CRLProcessException;

public final class NetManager {
  
  /**
   * These three strings are the messages of the CRLProcessException thrown by getCRLFromHTTP:
   * SERVER for a status of 300 or more, CRL for a bad size or an unparsable body, CONNECTION for
   * transport failures.
   */
  public static final String ERROR_SERVER = "ERROR SERVER";
  public static final String ERROR_CRL = "CRL INVALIDE";
  public static final String ERROR_CONNECTION = "CONNECTION ERROR";
  private static Logger logger = Logger.getLogger(NetManager.class);
  /**
   * Buffer size shared by the download input stream and the file output stream.
   */
  private static final int BUFFSIZE = 16384;
  /**
   * getCRLFromHTTP accepts any status below this, while validForHttp accepts only 2xx.
   */
  private static final int MAX_ACCEPTABLE_RESPONSE_CODE = 300;
  /**
   * Used when an ldap URL gives no ":port" part.
   */
  private static final int LDAP_PORT = 389;
  
  private NetManager() {
  }

  /**
   * The proxy is set only when the environment says this URL needs one. Credentials are attached
   * only if both login and password are non-null, with null host and realm so they match any proxy
   * challenge. A MalformedURLException is logged and the client is still returned.
   */
  private static HttpClient getProxyConfiguredHttpClient(String url) {
    HostConfiguration hostConfiguration = new HostConfiguration();
    HttpClient httpClient = new HttpClient();
    httpClient.setHostConfiguration(hostConfiguration);
    try {
      if (Environment.getInstance().isProxyNeededForUrl(url)) {
        hostConfiguration.setProxy(
            Environment.getInstance().getProxyHost(),
            Environment.getInstance().getProxyPort());
        String proxyLogin = Environment.getInstance().getProxyUserName();
        String proxyPassword = Environment.getInstance().getProxyPassword();
        if ((proxyLogin != null) && (proxyPassword != null)) {
          HttpState state = new HttpState();
          state.setProxyCredentials(
              null, null,
              new UsernamePasswordCredentials(proxyLogin, proxyPassword));
          httpClient.setState(state);
        }
      }
    } catch (MalformedURLException e) {
      logger.error("proxy host or port is misconfigured in conf file", e);
    }
    return httpClient;
  }

  public static boolean isValid(String adresse) {
    boolean result = false;
    if ((adresse.length() < 7)
        || (!adresse.startsWith("http://")
            && !adresse.startsWith("ldap://"))) {
      result = false;
    } else {
      if (adresse.startsWith("http://")) {
        result = validForHttp(adresse);
      } else if (adresse.startsWith("ldap://")) {
        try {
          validForLdap(adresse);
          result = true;
        } catch (Exception e) {
          logger.warn("invalid ldap adress :" + adresse);
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Sends a real GET. The status is divided by 100, so 204 gives 2 and is valid, while 302 gives 3
   * and is not. Each of the four caught failures is logged and gives false, and the connection is
   * then released.
   */
  private static boolean validForHttp(String adresse) {
    boolean result;
    HttpClient httpClient = getProxyConfiguredHttpClient(adresse);
    HttpMethod method = null;

    try {
      method = new GetMethod(adresse);
      // valide uniquement pour un code de retour 2xx
      result =
        httpClient.executeMethod(method)
          / 100 == 2;
    } catch (HttpException e) {
      logger.warn("invalid http adress :" + adresse);
      result = false;
    } catch (IOException e) {
      logger.warn("invalid http adress :" + adresse);
      result = false;
    } catch (IllegalArgumentException e) {
      logger.warn("invalid http adress :" + adresse);
      result = false;
    } catch (IllegalStateException e) {
      logger.warn("invalid http adress :" + adresse);
      result = false;
    }

    if (method != null) {
      method.releaseConnection();
    }
    return result;
  }

  private static void validForLdap(String url) throws Exception {
    Ldap ldap = null;
    int port = LDAP_PORT;
    try {

      String urlSansProtocol = url.substring(7);

      String hostandport;
      String host;

      if (urlSansProtocol.indexOf("/") == -1) {
        hostandport = urlSansProtocol;
        
      } else {
        hostandport =
          urlSansProtocol.substring(0, urlSansProtocol.indexOf("/"));
      }

      if (hostandport.indexOf(":") == -1) {
        host = hostandport;
      } else {
        port = Integer.parseInt(hostandport.substring(hostandport.indexOf(":") + 1));
        host = hostandport.substring(0, hostandport.indexOf(":"));
      }

      ldap = new Ldap(host, port);
      ldap.connect();
    } catch (Exception e) {
      throw e;
    } finally {
      if (ldap != null) {
        ldap.close();
      }
    }
  }

  /**
   * Transport errors become ERROR_CONNECTION. Redirects are followed. A declared Content-length
   * above the configured CRL size is rejected before the body is read. With no such header, no
   * size check is made.
   */
  public static X509CRL getCRLFromHTTP(String adresse)
    throws CRLProcessException {
    X509CRL result = null;
    HttpClient httpClient = getProxyConfiguredHttpClient(adresse);
    HttpMethod method = new GetMethod(adresse);
    method.setRequestHeader(
      "Accept",
      "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-powerpoint, application/vnd.ms-excel, application/msword, */*");
    method.setRequestHeader(
      "Accept-Language",
      "fr,en-us;q=0.8,en;q=0.5,en-gb;q=0.3");
    method.setRequestHeader("Connection", "Keep-Alive");
    method.setFollowRedirects(true);
    method.setRequestHeader("Cache-Control", "no-cache");
    method.setRequestHeader("Pragma", "no-cache");
    int returnCode;
    try {

      returnCode = httpClient.executeMethod(method);

    } catch (HttpException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("getCRLFromHTTP", e);
      }
      throw new CRLProcessException(NetManager.ERROR_CONNECTION);
    } catch (IOException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("getCRLFromHTTP", e);
      }
      throw new CRLProcessException(NetManager.ERROR_CONNECTION);
    }

    // For example, 200 goes on to parsing, while 304 or 404 gives ERROR_SERVER.
    if (returnCode < MAX_ACCEPTABLE_RESPONSE_CODE) {
      String stringSize = null;
      long size = 0;
      Header header = method.getResponseHeader("Content-length");
      if (header != null) {
        stringSize = header.getValue();
        try {
          if (stringSize != null) {
            size = Long.parseLong(stringSize);
          }
        } catch (NumberFormatException e) {
          logger.error("Taille de LCR incohérente :" + stringSize);
          method.releaseConnection();
          throw new CRLProcessException(ERROR_CRL);
        }
        if (size > EnvironmentFromDB.getInstance().getCrlsize()) {
          logger.error("Taille de LCR trop grande :" + size);
          // The request is aborted so the oversized body is not read before the connection is
          // released.
          method.abort();
          method.releaseConnection();
          throw new CRLProcessException(ERROR_CRL);
        }
      }

      BufferedInputStream bis = null;
      try {
        bis =
          new BufferedInputStream(
            method.getResponseBodyAsStream(),
            BUFFSIZE);
        result = (X509CRL) LoadX509LargeCRL.getCrl(bis);
        // This exception is caught by the catch just below and rethrown as a new ERROR_CRL
        // exception.
        if (result == null) throw new CRLProcessException(ERROR_CRL);

      } catch (Exception e) {
        throw new CRLProcessException(ERROR_CRL);
      } finally {
        try {
          if (bis != null) {
            bis.close();
          }
        } catch (IOException e) {
          logger.warn("unable to close a BufferedInputstream");
        }
        // The connection is released only after the stream built on its body has been closed.
        method.releaseConnection();
      }
    } else {
      method.releaseConnection();
      throw new CRLProcessException(ERROR_SERVER);
    }
    return result;
  }
  
  /**
   * The name is "id", then idFinder, then "_", then the time as ddMMyyyy_HHmmss, then ".crl". Only
   * this name is returned, not the directory. Two calls with the same id in the same second give
   * the same name, and the second call overwrites the first file.
   */
  public static String storeCrl(int idFinder,byte[] content) throws IOException{
  
    String crlDirectory = Environment.getInstance().getDirectoryFinderCrlDownload();
    Date now = new Date();
    SimpleDateFormat formatDate = new SimpleDateFormat("ddMMyyyy_HHmmss");
    String sFormatteDate = formatDate.format(now);
    StringBuffer nomFichier = new StringBuffer();
    nomFichier.append("id");
    nomFichier.append(idFinder);
    nomFichier.append("_");
    nomFichier.append(sFormatteDate);
    nomFichier.append(".crl");
    String nom = nomFichier.toString();
    File file = new File(crlDirectory + "/" + nom);
    
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;
    try {
      fos = new FileOutputStream(file);
      bos = new BufferedOutputStream(fos, BUFFSIZE);
      bos.write(content);

    } catch (IOException e) {
      throw e;
    } finally {

      // Closing bos flushes its buffered bytes into fos before fos is closed. An IOException from
      // either close propagates to the caller.
      try {
        if (bos != null) {
          bos.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (IOException e) {
        throw e;
      }
    }
    return nom;
    
  }
  
  /**
   * A missing file is ignored. If deletion fails, the file is scheduled for removal when the JVM
   * exits and a warning is logged.
   */
  public static void deleteCrl(File file){
    
    if(file.exists()){
      if(!file.delete()){
        file.deleteOnExit();
        logger.warn("impossible d'effacer le fichier temporaire:"+file.getName());
      }
    }
  }
}
