/*
 * Holds application configuration read from a resource bundle behind one shared instance, created
 * by getInstance (bundle svc) or createInstanceFromFile, whichever runs first. The constructor
 * stores a BundleWithVariables in a static field, and every getter reads through it, so a value
 * ${a}/b becomes /c/b when system property a is /c. Numeric getters use Integer.parseInt, and a
 * missing key surfaces as MissingResourceException except in the two proxy credential getters. The
 * static isIntestMode, and getResponseXMLDateFormat through it, read that same static bundle, so
 * an instance must exist before they are called.
 */
package svc.common.environment;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Environment
 * Classe singleton pour recuperer les properties de configuration
 * */

public class Environment {
  public final static String newLine = "\n";

  private static Environment env = null;

  private static BundleWithVariables res;
  private static Logger logger = Logger.getLogger(Environment.class);

  private static String configFile;
  private static Boolean isIntestMode = null;
  private static SimpleDateFormat responseXMLDateFormat = null;

  private Environment(String file) {
    ResourceBundle bundle = ResourceBundle.getBundle(file);
    logger.error("Getting ressource "+file+ " contenu:"+ bundle.getKeys().toString());
    res= new BundleWithVariables(bundle);
  }
  public static synchronized Environment getInstance() {
    if (env == null)
      env = new Environment("svc");

    return env;
  }

  /**
   * Only the first creation takes effect: once env exists, another file name is just logged, and
   * configFile keeps naming the first file, or stays null if getInstance created the instance.
   */
  public static synchronized void createInstanceFromFile(String file) {
    if (env!= null){
      logger.debug("l'instance unique d'environment a déjà été créée d'après le fichier"+configFile);
    }else{
      configFile = file;
      env = new Environment(file);
    }
  }
  public String getJdbcURL() {
    return res.getString("jdbc.url");
  }
  public String getJMSJavaNamingInitialFactory() {
    return res.getString("java.naming.factory.initial");
  }
  public String getJMSJavaNamingProviderUrl(){
    return res.getString("java.naming.provider.url");
  }
  public String getJMSJavaNamingFactoryUrlPkg(){
    return res.getString("java.naming.factory.url.pkg");
  }
  public String getCRLVerifyAlertDelay(){
    return res.getString("crlverify.alertdelay");
  }
  public String getCRLProcessAutoStart(){
    return res.getString("crlprocess.autostart");
  }
  public String getCRLVerifyAutoStart(){
    return res.getString("crlverify.autostart");
  }
  public String getJdbcUser() {
    return res.getString("jdbc.user");
  }
  public String getJdbcPassword() {
    return res.getString("jdbc.password");
  }
  public String getJdbcDriver() {
    return res.getString("jdbc.driver");
  }
  public String getPathToVAFile() {
    return res.getString("va.path");
  }

  public int getCRLProcessSleeping() {
    // Integer.parseInt throws NumberFormatException for a non-numeric or space-padded value; no
    // default is applied, as in the other int getters.
    return Integer.parseInt(res.getString("crl.process.interval"));
  }

  public int getCRLVerifySleeping() {
    return Integer.parseInt(res.getString("crl.verify.interval"));
  }

  public int getCRLGraceBefore() {
    return Integer.parseInt(res.getString("crl.gracebefore"));
  }
  public int getCRLGraceAfter() {
    return Integer.parseInt(res.getString("crl.graceafter"));
  }

  public String getClientSVCUrl() {
    return res.getString("clientsvc.url");
  }

  public int getCRLSleepInterval() {
    return Integer.parseInt(res.getString("crl.finder.interval"));
  }

  public int getJMSLatencyBefore(){
    return Integer.parseInt(res.getString("crl.jmslatency.before"));
  }
  public int getJMSLatencyAfter(){
    return Integer.parseInt(res.getString("crl.jmslatency.after"));
  }

  public String getResponseQueue() {
    return res.getString("crl.process.queue.response");
  }

  /**
   * isProxyNeededForUrl
   * lit la configuration pour savoir si un proxy est exige
   * le parametre configuration a deux valeurs possibles  :
   * true => on utilise un proxy
   * false => on n'utilise pas de proxy
   * si on utilise un proxy on regarde si le serveur de l'url se trouve dans la liste d'exclusion
   * retourne un boolean qui indique si la connexion a travers serveur defini dans le fichier de properties doit être etablie
   *
   * @param urlStr String
   * @return boolean
   */
  public boolean isProxyNeededForUrl(String urlStr) throws MalformedURLException {
    //on regarde si l'on doit utiliser un proxy
    String param = res.getString("download.proxy");
    // Only the value false, in any letter case, turns the proxy off; any other value, such as no
    // or an empty string, leads to the exclusion check.
    boolean useProxy = true;
    if(param.equalsIgnoreCase("false"))
      useProxy = false;
    else
      useProxy = isProxyNeededForUrl(urlStr,res.getString("proxy.exclude"));

    return useProxy;
  }
  /**
   * isProxyNeededForUrl
   *
   * @param urlStr String
   * @param exclude String
   * @return boolean
   * @throws MalformedURLException
   */
  protected boolean isProxyNeededForUrl(String urlStr, String exclude) throws MalformedURLException {
    boolean needProxy = true;
    // Entries are split on commas and not trimmed, so an entry with a space around it never
    // matches; consecutive commas yield no empty entry, so charAt(0) below always has a character.
    StringTokenizer st = new StringTokenizer(exclude,",");
    URL url = new URL(urlStr);
    String hostName = url.getHost();
    String urlExclu;
    // The loop stops at the first matching entry; an empty exclusion list keeps the proxy on.
    while(needProxy && st.hasMoreTokens()){
      urlExclu = st.nextToken();
      if(isServerInClasss(hostName,urlExclu))
        needProxy = false;
    }
    return needProxy;
  }
  /**
   * isServerInClasss
   * on verifie qu'un url est dans une liste
   *
   * @param hostName String
   * @param urlExclu String
   * @return boolean
   */
  private boolean isServerInClasss(String hostName, String urlExclu) {
    // An entry matches a host equal to it; an entry starting or ending with a dot matches anywhere
    // inside the host name, so .b.c matches a.b.c, and a.b. matches both a.b.c and x.a.b.c, while
    // b.c matches only b.c.
    if(hostName.equals(urlExclu))
      return true;
    else if(urlExclu.charAt(0)=='.' || urlExclu.charAt(urlExclu.length()-1) =='.' ){
      if(hostName.indexOf(urlExclu) != -1)
        return true;
    }
    return false;
  }
  public String getProxyHost() {
    return res.getString("proxy.host");
  }
  public int getProxyPort() {
    return Integer.parseInt(res.getString("proxy.port"));
  }
  public String getProxyUserName() {
    String ret = null;
    // The credential is optional, so a missing key yields null instead of an exception, though an
    // unset ${...} variable in its value still throws.
    try{
      ret = res.getString("proxy.username");
    }catch(MissingResourceException e){}
    return ret;
  }
  public String getProxyPassword() {
    String ret =null;
    try{
      ret = res.getString("proxy.password");
    }catch(MissingResourceException e){}
    return ret;
  }
  public String getXsqlUrl() {
    return res.getString("xsql.url");
  }

  public String getCRLNameSpaceDateFormat() {
    return res.getString("crl.namespace.dateformat");
  }
  public String getSnmpProp(String prop) {
    String ret = res.getString("snmp."+prop);
    if(ret == null) throw new NullPointerException("la propriete snmp "+prop+" doit être définie");
    return ret;
  }
  public String getLdapHost() {
    return res.getString("ldap.host");
  }
  public int getLdapPort() {
    return Integer.parseInt(res.getString("ldap.port"));
  }
  public String getLdapLogin() {
    return res.getString("ldap.login");
  }
  public String getLdapPassword() {
    return res.getString("ldap.password");
  }
  public String getLdapRoot() {
    return res.getString("ldap.root");
  }
  public String getOIDTrustDom() {
    return res.getString("oid.trustdom");
  }
  public String getOIDEKU() {
    return res.getString("oid.eku");
  }
  public String getOidPV() {
    return res.getString("oid.pv");
  }
  public String getIdTrustdomSvc(){
    return res.getString("id.trustdom.svc");
  }
  public String getIdPvSvcVercac(){
    return res.getString("id.pv.svc.vercac");
  }
  public String getXmlValidationPVdirectory(){
    return res.getString("validationpvdirectory.path");
  }
  public String getXmlActivationPVdirectory(){
    return res.getString("activationpvdirectory.path");
  }
  public String getXmlDesactivationPVdirectory(){
    return res.getString("desactivationpvdirectory.path");
  }
  public String getIdPvSvcAdmin(){
    return res.getString("id.pv.svc.admin");
  }

  public String getSupportedXmlRequestVersion(){
    return res.getString("svcxmlrequest.version");
  }
  public static String getConfigFile(){
    return configFile;
  }
  /**
   * getString
   *
   * @param string String
   * @return Object
   */
  public Object getString(String string) {

    // Returns the bundle String after variable substitution, typed as Object.
    return res.getString(string);
  }
  /**
   * Only the instance is dropped; the static bundle, configFile, the cached test mode flag and the
   * date format keep their values until a new instance replaces the bundle.
   */
  protected static void resetForTests(){
    env= null;
  }

  /**
   * getResponseXMLDateFormat
   *
   * Attention, unsychronisé
   *
   * @return SimpleDateFormat
   */
  public static SimpleDateFormat getResponseXMLDateFormat(){
    if (responseXMLDateFormat == null){
      String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
      // In test mode the whole pattern is quoted, so every date formats to the same literal text
      // yyyy-MM-ddTHH:mm:ssZ, and output does not depend on the clock.
      if (isIntestMode()){
    	  format= "'yyyy-MM-ddTHH:mm:ssZ'";
      }
      responseXMLDateFormat = new SimpleDateFormat(format);
      // The Z in the normal pattern is a quoted literal, so the zone is set to GMT to make that
      // suffix hold.
      responseXMLDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    return responseXMLDateFormat;
  }
  public static boolean isIntestMode(){
	  // The answer is cached on the first call; only the exact lowercase value true turns test
	  // mode on, unlike download.proxy, which ignores case.
	  if(isIntestMode == null){
		  if(!res.haskey("TESTMODE"))
			  isIntestMode = Boolean.FALSE;
		  else
			  isIntestMode = "true".equals(res.getString("TESTMODE"))?Boolean.TRUE:Boolean.FALSE;
	  }
	  return isIntestMode.booleanValue();
  }
  public static CertificateFactory getSunCertificateFactory() throws CertificateException{
	  try{
		  return CertificateFactory.getInstance("X.509","SUN");
	  }catch(NoSuchProviderException e){
		  logger.error("le security provider SUN est indisponible",e);
		  // Only the message is carried over; the original exception is logged here and not
		  // attached as a cause.
		  throw new CertificateException(e.getMessage());
	  }
  }
  public String getPathCRLWebArchive() {
    return res.getString("crl.path.web.archive");
  }
  public String getHTTPPathCRLWebArchive() {
	    return res.getString("crl.httppath.web.archive");
	  }
  public String getDirectoryFinderCrlDownload(){
	  // Trimmed, unlike most other getters, so spaces around the value in the properties file do
	  // not end up in the path.
	  return res.getString("directory.finder.crl.httpdownload").trim();
  }
  public String getMountDirectoryToFinderCrlDownload(){
	  return res.getString("directory.mount.finder.crl.httpdownload").trim();
  }
}
