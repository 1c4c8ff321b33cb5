/*
 * Publishes X.509 certificates, CRLs and ARLs to an LDAP directory through JNDI and reads them
 * back. A caller fills env through a constructor and the setters, then calls connect, which
 * creates the DirContext that every other method uses. Publishing parses the certificate subject
 * into cached fields (_xDn, _dn, _cn, _sn, _email). It then creates any missing parent entries
 * with addLeaf, and either adds values to an existing entry or creates a new one, choosing CA or
 * person attributes from _isCA. Reads and removals turn the caller's DN into LDAP form, append the
 * configured root and decode the binary attribute values. Each publish call overwrites the shared
 * cached fields before the steps that read them, so the order of calls within it matters.
 */
package svc.common.ldap;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.largecrl.io.MemoryInputStream;
import svc.common.tools.ClientBasicConfigurator;

public class Ldap {
	
	private static Logger logger = Logger.getLogger(Ldap.class);
	/**
	 * Read once when the class loads, so changing the logger level later does not switch the debug
	 * output on or off.
	 */
	private static boolean DEBUG = logger.isDebugEnabled();
	/**
	 * The LDAP_ROOT fields belong to each instance. Each constructor resets them to empty through
	 * setLDAP_ROOT(""), so an instance addresses the root it was given, whatever others do.
	 */
	public String LDAP_ROOT ;
	/**
	 * Derived by setLDAP_ROOT and appended to relative DNs: with root o=example it is
	 * ",o=example"; it is empty when no root is set.
	 */
	public String LDAP_ROOT_COMMA;
	public String LDAP_ROOT_ATTRIBUTE;
	public String LDAP_ROOT_VALUE;
	/**
	 * Default protocol version copied into ldapVersion; it is written into env as
	 * java.naming.ldap.version but does not by itself turn on v2 compatibility.
	 */
	private static int version = 2;
	/**
	 * True while publishing a CA certificate. addCertificate and insertCertificate read it to pick
	 * the cacertificate or usercertificate attribute and the object classes, so it must be set
	 * before they run.
	 */
	private boolean _isCA;
	/**
	 * Parsed subject from the last getProperties call; addLeaf() without arguments walks it to
	 * create missing parent entries.
	 */
	private DN _xDn = null;
	/**
	 * LDAP-form DN from the last getProperties call; publishing and getCACertificates use it as
	 * the entry's name.
	 */
	private String _dn = null;
 	private String _cn = null;
	private String _email = null;
	/**
	 * Never empty after getProperties: a missing surname becomes "Surname Unknown", which keeps
	 * the sn attribute filled for person entries.
	 */
	private String _sn = null;
	/**
	 * Certificate whose subject the cached fields currently describe.
	 * getProperties(X509Certificate) skips reparsing for the same certificate, and
	 * getProperties(String) clears it.
	 */
	private X509Certificate _c = null;
	public static String ERROR_LDAP = "ERROR SERVER LDAP";
	
	private String ldapUrl;
	/**
	 * Per-instance version; setLDAPVersion changes it and rewrites env.
	 */
	private int ldapVersion = version;
	/**
	 * Context opened by connect or handed in through setDirContext; every directory call goes
	 * through it, so one of those must come first.
	 */
	private DirContext m_dirctx;
	
	/**
	 * Credentials for a simple bind; connect uses them only when both are non-null.
	 */
	private String _login = null;	
	private String _passwd = null;	

	/**
	 * JNDI environment passed to InitialDirContext; changes made after connect only affect a later
	 * connect.
	 */
	private Hashtable env = new Hashtable(5, 0.75f);  
	/**
	 * Suffix appended by putCRL, putARL and the CA branch of insertCertificate whatever
	 * v2Compatible says; the read paths and user-certificate writes choose the suffix from
	 * v2Compatible instead.
	 */
	private String binaryOption = ";binary";
	/**
	 * Set by connect when env holds the keytools.ldap.v2compatible key. Reads then request
	 * attributes without the ;binary suffix, for example usercertificate instead of
	 * usercertificate;binary.
	 */
	private boolean v2Compatible=false;
	
	public  Ldap ( String host ) {
		_isCA=false;
		if (host.indexOf("ldap://")== -1)
			ldapUrl = "ldap://" + host + ":" + "389" ;
		else
			ldapUrl = host + ":" + "389" ;
		initProperties();
		setLDAP_ROOT("");
	}
	/**
	 * Same as the single-argument form, but with the given port appended.
	 */
	public  Ldap ( String host , int port) {
		_isCA=false;
		if (host.indexOf("ldap://")== -1)
			ldapUrl = "ldap://" + host + ":" + String.valueOf(port) ;
		else
			ldapUrl = host + ":" + String.valueOf(port);
		initProperties();
		setLDAP_ROOT("");
	}
	/**
	 * Credentials are only stored here; the bind happens in connect.
	 */
	public Ldap(String host, int port, String login, String password) 	{
		_isCA=false;
		if (host.indexOf("ldap://") == -1)
			ldapUrl = "ldap://" + host + ":" + String.valueOf(port) ;
		else
			ldapUrl = host + ":" + String.valueOf(port);
		setManagerNameAndPassword(login, password);
		initProperties();
		setLDAP_ROOT("");
	}
	/**
	 * No port is appended here, so the host string decides it; a bare host name gets only the
	 * scheme and the provider's default LDAP port.
	 */
	public Ldap(String host, String login, String password) {
		_isCA=false;
		if (host.indexOf("ldap://") == -1)
			ldapUrl = "ldap://" + host;
		else
			ldapUrl = host;
		setManagerNameAndPassword(login, password);
		initProperties();
		setLDAP_ROOT("");
	}
	/**
	 * Takes host, port, credentials and root from the Environment singleton. The root is set after
	 * the delegated constructor, replacing the empty root it left.
	 */
	public Ldap()
	{
		this(Environment.getInstance().getLdapHost(), Environment.getInstance().getLdapPort(), Environment.getInstance().getLdapLogin(), Environment.getInstance().getLdapPassword());
		setLDAP_ROOT(Environment.getInstance().getLdapRoot());
	}


	/**
	 * The authentication keys are only written when env has none yet, so a second connect reuses
	 * the first one's authentication, and authentication set through setProperties is kept.
	 * Example: with login and password both set this binds as "simple"; with either one null it
	 * binds as "none". A failure comes back as a plain Exception that carries only the naming
	 * error's message.
	 */
	public void connect() throws Exception {
		try {
			if (!env.containsKey(Context.SECURITY_AUTHENTICATION)) {
				env.put(Context.SECURITY_AUTHENTICATION, "none");
				if  ((_login!=null)&& (_passwd!=null)) {							
					env.put(Context.SECURITY_AUTHENTICATION, "simple");
					env.put(Context.SECURITY_PRINCIPAL, _login);
					env.put(Context.SECURITY_CREDENTIALS, _passwd); 
				}
				
			}
			m_dirctx = new InitialDirContext(env);	
			// The compatibility flag is checked only here, so setLDAPVersion(2) must be called
			// before connect to take effect.
			if (env.containsKey("keytools.ldap.v2compatible") ) v2Compatible = true;
		} catch (NamingException e) {
			throw new Exception("Failed to bind=" + e.getMessage());
		} 
	}
	
	/**
	 * _isCA is set first because getProperties, addLeaf and the chosen add or insert method all
	 * read shared fields; findEntry then decides between extending the existing entry and creating
	 * one. Example: a CA whose entry exists gets its CRL and ARL replaced, and its certificate
	 * added only if it is not already stored.
	 */
	public boolean addCACertificate(X509Certificate certificate, X509CRL crl, X509CRL arl) throws Exception {
		_isCA=true;		
		try {
				getProperties(certificate);
				addLeaf();
				if (DEBUG)logger.debug( "search \"" + _dn + "\"..");
				if (findEntry(_dn)) {
						if (DEBUG)logger.debug( "found");	
							return addCertificate(_dn, certificate, crl, arl);
						
				}else{
						if (DEBUG)logger.debug( "not found");
							return insertCertificate(_dn, certificate, crl, arl);
				}

		}catch (NamingException e) {
					throw new Exception("LDAP reported an error=" + e.getMessage());
			}
	}
	
	/**
	 * User-certificate counterpart of addCACertificate: the same steps, with _isCA cleared and no
	 * revocation lists.
	 */
	public boolean addCertificate(X509Certificate certificate) throws Exception {
			_isCA=false;
		try {
				getProperties(certificate);					
				addLeaf();
				if (DEBUG)logger.debug( "search \"" + _dn + "\"..");
				if (findEntry(_dn)) {
					if (DEBUG)logger.debug( "found");			
					return addCertificate(_dn, certificate, null, null);
				}else{
					if (DEBUG)logger.debug( "not found");
					return insertCertificate(_dn, certificate, null, null);
				}
				
			}catch (NamingException e) {
				throw new Exception("LDAP reported an error=" + e.getMessage());
			}
	}


	
	/**
	 * Reads the certificateRevocationList attribute of dn under the root and decodes each value
	 * with LoadX509LargeCRL.getCrl. An entry without the attribute yields an empty array, since
	 * getAttributes returns null when there are no values. Any failure, including a missing entry,
	 * is rethrown as a plain Exception whose message starts with the full DN.
	 */
	@SuppressWarnings("unchecked")
	public X509CRL[] getCRLs(String dn) throws Exception {
							
		X509CRL[] result;
		String attrName = "certificateRevocationList" + (v2Compatible?"":";binary");									
		byte[] b;
		Vector values = null;
		String	_dnEx =  DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA;
		try {
			values = getAttributes(_dnEx, attrName);
		    if ( values==null) return new X509CRL[0];
			int size = values.size();
			if (size != 0) {	
				result = new X509CRL[size];
				for	(int i = 0;	i < size; i++) {
					b = (byte[])values.elementAt(i);
					MemoryInputStream in = new MemoryInputStream(b);
					result[i] = (X509CRL)LoadX509LargeCRL.getCrl(in);		
					in.close();								
				}								
			} else { 
				result	= new X509CRL[0];
			}  
		}  catch (Exception	e) {
					throw new Exception("getCRLs(" +  _dnEx + "):" + e.getMessage());
			}
		return result;
	}
	/**
	 * Same steps as getCRLs, for the authorityrevocationlist attribute.
	 */
	@SuppressWarnings("unchecked")
	public X509CRL[] getARLs(String dn) throws Exception {
		X509CRL[] result;		
		String attrName = "authorityrevocationlist" +(v2Compatible?"":";binary");									
		byte[] b;
		Vector values = null;
		String	_dnEx =  DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA;	
		try {
			values = getAttributes(_dnEx, attrName);
			if ( values==null) return new X509CRL[0];
			int size = values.size();
			if (size != 0) {									
	 			result = new X509CRL[size];
				for	(int i = 0;	i < size; i++) {
					b = (byte[])values.elementAt(i);
					MemoryInputStream in = new MemoryInputStream(b);
					result[i] = (X509CRL)LoadX509LargeCRL.getCrl(in);		
					in.close();								
				}								
			} else { 
					result	= new X509CRL[0];
			}  
		}  catch (Exception	e) {
					throw new Exception("getCRLs(" + _dnEx + "):" + e.getMessage());
			}
		return result;
	}



	/**
	 * Decodes every usercertificate value of the entry with the SUN provider's X.509 factory. No
	 * values gives an empty array; a missing entry or any decoding error becomes an Exception
	 * naming the full DN.
	 */
	@SuppressWarnings("unchecked")
	public X509Certificate[] getUserCertificates(String dn) throws Exception
	{											
		byte[] b;
		X509Certificate[] result;		
		String	_dnEx =  DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA;
		
		try {
			String attrName = "usercertificate" + (v2Compatible?"":";binary");
			Vector values = getAttributes(_dnEx, attrName);
			if (values == null) return new X509Certificate[0];
			int size = values.size();
			if (size != 0)
			{									
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
				result = new X509Certificate[size];
				for	(int i = 0; i < size; i++)
				{
					b = (byte[])values.elementAt(i);
					ByteArrayInputStream in = new ByteArrayInputStream(b);
					result[i] = (X509Certificate) cf.generateCertificate(in);
					in.close();								
				}								
			}
			else 
			{ 
				result	= new X509Certificate[0];
			}  
		} catch (NameNotFoundException nnfe) {
			throw new Exception("getUserCertificates(" + _dnEx + "):" + nnfe.getMessage());
		} catch (Exception e) {
			throw new Exception("getUserCertificates(" + _dnEx + "):" + e.getMessage());
		}        
		return result;
	}

	/**
	 * Unlike the other readers, this parses dn through getProperties, which overwrites the cached
	 * subject fields and clears _c, and then reads cacertificate from _dn plus the root. A single
	 * value that fails to decode stops the whole read.
	 */
	public X509Certificate[] getCACertificates(String dn) throws Exception
	{													
		byte[] b;
		X509Certificate[] result;
		String _dnEx = DN.getLDAPString(m_dirctx, dn);		
		try {			
			getProperties(_dnEx);
			String attrName = "cacertificate" + (v2Compatible?"":";binary");
			Vector values = getAttributes(_dn + LDAP_ROOT_COMMA, attrName);
			if (values == null) return new X509Certificate[0];
			int size = values.size();
			if (size != 0)
			{									
				result = new X509Certificate[size];
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
				for	(int i = 0; i < size; i++)
				{
					try
					{
						b = (byte[])values.elementAt(i);
						ByteArrayInputStream in = new ByteArrayInputStream(b);
						result[i] = (X509Certificate) cf.generateCertificate(in);
						in.close();
						
					}
					catch (Exception e)
					{
						throw new CertificateException(e.getMessage());
					}								
				}								
			}
			else 
			{ 
				result	= new X509Certificate[0];
			}  
		} catch (Exception e) {
			throw new Exception("getCACertificates(" + _dnEx + "):" + e.getMessage());
		}
		return result;
	}

	

	/**
	 * Replaces every certificateRevocationList value of the entry with this one CRL. getProperties
	 * runs first to put the name into _dn, so the call also overwrites the cached subject fields
	 * and forces the next getProperties(X509Certificate) to parse again.
	 */
	public void putCRL(String dn, X509CRL crl) throws Exception {
		getProperties(DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA);	
		ModificationItem[] modItem = new ModificationItem[1];
							
		BasicAttribute attr = new BasicAttribute("certificateRevocationList" + binaryOption);
		attr.add(crl.getEncoded());
						
		modItem[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
		m_dirctx.modifyAttributes(_dn, modItem);						
	}

	/**
	 * Same as putCRL, for authorityRevocationList.
	 */
	public void putARL(String dn, X509CRL arl) throws Exception
	{
		getProperties(DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA);	
		ModificationItem[] modItem = new ModificationItem[1];
							
		BasicAttribute attr = new BasicAttribute("authorityRevocationList" + binaryOption);
		attr.add(arl.getEncoded());
						
		modItem[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
		m_dirctx.modifyAttributes(_dn, modItem);
	}




 
	/**
	 * Deletes the userCertificate value whose issuer and serial match, and deletes the whole entry
	 * when none remain. sn is read as a decimal serial, so a non-numeric string throws
	 * NumberFormatException before any directory change. Both issuer names are compared after
	 * DN.getLDAPString, ignoring case.
	 */
	@SuppressWarnings("unchecked")
	public void removeCertificate(String dn, String sn, String issuerDN) throws Exception{
		String attrName = "";
		String namepath = DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA;
		String issuer =  DN.getLDAPString(m_dirctx, issuerDN);
		BigInteger certSN = new BigInteger(sn);
		BigInteger csn;
		// Set to the number of stored values once the attribute is found; if the attribute is
		// absent it stays 0 and the entry is destroyed at the end.
		int count	= 0;
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");

		attrName = "userCertificate" + (v2Compatible?"":";binary");
		BasicAttributes attrs	= (BasicAttributes) m_dirctx.getAttributes(namepath, new String[] { attrName});
						
		byte[] certB		= null;
		X509Certificate cert 	= null;
		Attribute attr		= null;
		NamingEnumeration attrEnumeration 	= attrs.getAll();
		
		while(attrEnumeration.hasMoreElements()) {										
			attr	= (Attribute) attrEnumeration.next();
			if (attr.getID().equalsIgnoreCase(attrName)) {
				count		= attr.size();
		
				NamingEnumeration valueEnumeration = attr.getAll();
				while(valueEnumeration.hasMoreElements())	{
										    															
					certB = (byte[]) valueEnumeration.nextElement();
					ByteArrayInputStream in = new ByteArrayInputStream(certB);
					cert = (X509Certificate) cf.generateCertificate(in);
					in.close();
					String certIssuer = DN.getLDAPString(m_dirctx, cert.getIssuerDN().toString());							
					csn = cert.getSerialNumber();															
					// On a match the loop stops with certB still holding the matching bytes. A
					// mismatch clears certB, so after the loop it is non-null only when a
					// certificate matched.
					if (certIssuer.equalsIgnoreCase(issuer) && (certSN.compareTo(csn) == 0)) {							
						break;
					} else {
					certB = null;
					}
				}		
			}
			
			if(certB != null) {
				attr.remove(certB);
				ModificationItem[] modItem = new ModificationItem[1];
				// Example: with two stored certificates, the remaining one is written back with
				// REPLACE_ATTRIBUTE and count drops to 1, so the entry stays. With one stored
				// certificate the attribute is removed and count reaches 0.
				if(count > 1) {
					modItem[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
				} else {
					modItem[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr);
				}
				m_dirctx.modifyAttributes(namepath, modItem);
				count--;
			}			 
		}
		// the entry is dropped once it holds no certificate anymore
		if(count == 0)	{
			m_dirctx.destroySubcontext(namepath);
		}
}


	
	/**
	 * Creates a locality entry named r under p, with st set to r minus its three-character prefix,
	 * so r is expected as st=value. An entry that already exists is left as it is, which lets
	 * addLeaf call this repeatedly.
	 */
	public void addState(String r, String p) throws Exception {
		BasicAttributes att = new BasicAttributes();
		Attribute objClass = new BasicAttribute("objectclass");
		objClass.add("top");
		objClass.add("locality");
		att.put(objClass);
		att.put(new BasicAttribute("st", r.substring(3)));
		
		try {
			m_dirctx.createSubcontext(r + "," + p, att);
		} catch( NameAlreadyBoundException nabe) {
		} catch (NamingException e1) {
				throw new Exception("addState(" + r + "," + p + "):" + e1.getMessage());
		} 
	}

	/**
	 * Same pattern with the l attribute; r.substring(2) strips the l= prefix.
	 */
	public void addLocality(String r, String p) throws Exception{
		BasicAttributes att = new BasicAttributes();
		Attribute objClass = new BasicAttribute("objectclass");
		objClass.add("top");
		objClass.add("locality");
		att.put(objClass);
		att.put(new BasicAttribute("l", r.substring(2)));
		
		try {
			m_dirctx.createSubcontext(r + "," + p, att);
		} catch( NameAlreadyBoundException nabe) {
		} catch (NamingException e1) {
				throw new Exception("addLocality(" + r + "," + p + "):" + e1.getMessage());
		} 
	}
	
	/**
	 * Creates an organization entry whose o value is r without its o= prefix; an existing entry is
	 * ignored.
	 */
	public void addOrganization(String r, String p) throws Exception{
		BasicAttributes att = new BasicAttributes();
		Attribute objClass = new BasicAttribute("objectclass");
		objClass.add("top");
		objClass.add("organization");
		att.put(objClass);
		att.put(new BasicAttribute("o", r.substring(2)));
		
		try {
			m_dirctx.createSubcontext(r + "," + p, att);
		} catch( NameAlreadyBoundException nabe) {
		} catch (NamingException e1) {
			throw new Exception("addOrganization(" + r + "," + p + "):" + e1.getMessage());
		} 
	}
	
	/**
	 * Creates an organizationalUnit entry whose ou value is r without its ou= prefix; an existing
	 * entry is ignored.
	 */
	public void addOrganizationUnit(String r, String p) throws Exception{
		BasicAttributes att = new BasicAttributes();
		Attribute objClass = new BasicAttribute("objectclass");
		objClass.add("top");
		objClass.add("organizationalUnit");
		att.put(objClass);
		att.put(new BasicAttribute("ou", r.substring(3)));
		
		try {
			m_dirctx.createSubcontext(r + "," + p, att);
		} catch( NameAlreadyBoundException nabe) {
		} catch (NamingException e1) {
				throw new Exception("addOrganizationUnit(" + r + "," + p + "):" + e1.getMessage());
		} 
	}
	
	/**
	 * Accepts the country as c=FR or as bare FR: both give the c value FR and the entry c=FR under
	 * the root. An existing entry is ignored.
	 */
	public void addStartingPoint(String n) throws Exception{				
		String c = "";
		if(n.toLowerCase().startsWith("c="))
			c = n.substring(2);
		else {
			c = n;
			n = "c=" + n;
		}
		BasicAttributes att = new BasicAttributes();
		Attribute objClass = new BasicAttribute("objectClass");
		objClass.add("top");
		objClass.add("country");
		att.put(objClass);
		att.put(new BasicAttribute("c", c));
				
		try {
			m_dirctx.createSubcontext(n + LDAP_ROOT_COMMA, att);
		} catch( NameAlreadyBoundException nabe) {
		} catch (NamingException e) {
				throw new Exception("addStartingPoint(" + n+ "):" + e.getMessage());
		} 
	}
	

	public void bind() throws Exception {
		connect();
	}
	public void close() {
		unbind();
	}
	
	/**
	 * Writes the URL, the provider factory and the protocol version into env; setLDAPVersion calls
	 * it again so the new version replaces the old one.
	 */
	private void initProperties() {
		env.put(Context.PROVIDER_URL, ldapUrl);
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory" );
		env.put("java.naming.ldap.version", String.valueOf(ldapVersion));
	}
	
	/**
	 * Adds the key that connect checks to turn on v2Compatible.
	 */
	private void enableV2Compatibility() {
			env.put("keytools.ldap.v2compatible", "true");			
	}
	
	/**
	 * Searches the context dn under the root for entries that have cn, ou, o, c, st and l, but
	 * never reads the answer. Any enumeration returned counts as found, and a NamingException, as
	 * for a missing base entry, gives false.
	 */
	public boolean findEntry(String dn) {
		try	{
			BasicAttributes matchingAttributes = new BasicAttributes(true);
			matchingAttributes.put(new BasicAttribute("cn"));
			matchingAttributes.put(new BasicAttribute("ou"));
			matchingAttributes.put(new BasicAttribute("o"));
			matchingAttributes.put(new BasicAttribute("c"));
			matchingAttributes.put(new BasicAttribute("st"));
			matchingAttributes.put(new BasicAttribute("l"));

			NamingEnumeration answer = m_dirctx.search(dn + LDAP_ROOT_COMMA, matchingAttributes);
			
			if ( answer != null ) {
				return true ;
			}else {
				return false ;  
			}
		}catch	 (NamingException	e) {
			return false ;
		}            
	}
	/**
	 * Gathers the values of every attribute whose ID equals attrName ignoring case, since the
	 * server can return the ID in another case than was requested. Returns null rather than an
	 * empty Vector when nothing matches, and callers test for that.
	 */
	@SuppressWarnings("unchecked")
	private Vector extractValues(Attributes attrs, String attrName) throws NamingException {
		Vector result = new Vector();
		Attribute	attr;
		NamingEnumeration attrEnumeration 	= attrs.getAll();
		while(attrEnumeration.hasMoreElements()) {										
			attr	= (Attribute) attrEnumeration.next();
			if (attrName.equalsIgnoreCase(attr.getID())) {			
				NamingEnumeration valueEnumeration = attr.getAll();
				while(valueEnumeration.hasMoreElements()) {
					result.addElement(valueEnumeration.nextElement());
				}
			}		 
		}
		if(result.size() == 0) return null;
		return result;
	}

	/**
	 * Fetches only attrName of the entry named dn; dn is used as the full name, so callers append
	 * the root themselves.
	 */
	@SuppressWarnings("unchecked")
	public Vector getAttributes(String dn, String attrName) throws NamingException {
		Attributes attrs = m_dirctx.getAttributes(dn, new String[] {attrName});
		return extractValues(attrs, attrName);
	}
	

	public DirContext getDirContext() {
		return m_dirctx;
	}

	/**
	 * Searches the LDAP_ROOT context for entries that have a c attribute with any value, and
	 * returns all their c values as strings. addLeaf uses this list to tell whether a country
	 * entry exists.
	 */
	@SuppressWarnings("unchecked")
	public Vector getDomains() throws NamingException {
				Vector result = new Vector();
		
				BasicAttributes matchingAttrs = new BasicAttributes(true);
				matchingAttrs.put(new BasicAttribute("c"));
				String[] strSearchAttrs = {"c"};			
				NamingEnumeration answer = m_dirctx.search(LDAP_ROOT,matchingAttrs, strSearchAttrs);
		
				while (answer != null &&  answer.hasMore() ){
					SearchResult sr = (SearchResult)answer.next();
					Attributes attrs = sr.getAttributes();
			
					if (attrs != null) {														
						NamingEnumeration attrEnumeration = attrs.getAll();
						while(attrEnumeration.hasMoreElements()) {
							Attribute _attr = (Attribute) attrEnumeration.next();
							String attrName = _attr.getID();
																	
							NamingEnumeration valuEnumeration = _attr.getAll();
							while(valuEnumeration.hasMoreElements()) {			
							if (attrName.equalsIgnoreCase("c"))	result.addElement(valuEnumeration.nextElement().toString());
							}
						}				
					}																				
				}
				return result;
			
	}

	/**
	 * Returns the live env table, so changes made through it affect the next connect.
	 */
	public Hashtable getProperties() {
		return env;
	}

	
	/**
	 * Adds certificate to an existing entry using the cached _isCA, _sn and _email, so
	 * getProperties must have run for the same subject. It scans all attributes to see whether the
	 * certificate (compared with equals), the surname and the mail are already present. For a CA
	 * the CRL and ARL are written before the result is used, so revocation lists are refreshed
	 * even when the certificate is already stored; in that case the method returns without adding
	 * anything.
	 */
	public boolean addCertificate(String dn, X509Certificate certificate, X509CRL crl, X509CRL arl)  throws Exception {
		byte[] b;
		boolean userCerteFound	= false;
		boolean userSNfound		= false;
		boolean userMailFound	= false;

		String	_dnEx =  DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA;
		
		try {
			String attrName = "";
			if (_isCA)  attrName = "cacertificate" +(v2Compatible?"":";binary");
			else  attrName = "usercertificate" +(v2Compatible?"":";binary");
			Attribute attr;
			Attributes attrs = m_dirctx.getAttributes(_dnEx);
			NamingEnumeration attrEn = attrs.getAll();
			while(attrEn.hasMoreElements()) {											
				attr = (Attribute)attrEn.nextElement();
				String id = attr.getID();
				if (id.equalsIgnoreCase(attrName)) {								
					NamingEnumeration values = attr.getAll();
					while (values.hasMoreElements())	{
						CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
						b = (byte[])values.nextElement();
						ByteArrayInputStream in = new ByteArrayInputStream(b);
						X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
						in.close();
						if (cert.equals(certificate)) userCerteFound = true;
					}
				} else if (id.equalsIgnoreCase("sn")) {
					NamingEnumeration values = attr.getAll();
					while (values.hasMoreElements())	{
						String sn = (String)values.nextElement();
						if ( (sn != null) && ( sn.length() > 0) ) {
							if (sn.equalsIgnoreCase(_sn) )	userSNfound = true;
						}
					}
				
				} else if (id.equalsIgnoreCase("mail")) {
					NamingEnumeration values = attr.getAll();
					while (values.hasMoreElements())	{
						String mail = (String)values.nextElement();
						if ( (mail != null) && ( mail.length() > 0) ) {
							if (mail.equalsIgnoreCase(_email) )	userMailFound = true;
						}
					}
				}
			}
			if (_isCA) {
				if (crl!=null) putCRL(dn, crl);
				if (arl!=null) putARL(dn, arl);
			}
																				
			if (userCerteFound) return true;
			
			BasicAttributes modAttrs = new BasicAttributes();
			// Only values not yet present are added, because ADD_ATTRIBUTE with a value the entry
			// already holds is rejected by LDAP, while a new certificate value joins the existing
			// ones.
			if ( !(userSNfound) && !_isCA) modAttrs.put(new BasicAttribute("sn", _sn));
			if ( !(userMailFound) && (_email!=null) && (_email.length() > 0)) modAttrs.put(new BasicAttribute("mail", _email));
			
			attr = new  BasicAttribute(attrName);
			attr.add(certificate.getEncoded());
			modAttrs.put(attr);
			m_dirctx.modifyAttributes(_dnEx, DirContext.ADD_ATTRIBUTE, modAttrs);
			
		}catch (Exception e)	{
			throw new Exception("addCertificate(" + _dnEx + "):" + e.getMessage());
		}
		return true;
	}


	
	/**
	 * Creates the entry for dn under the root from the cached fields. A CA entry gets the
	 * applicationProcess and certificationAuthority classes with cn, the CA certificate and any
	 * CRL or ARL. A person entry gets the person classes with cn, sn and the user certificate; the
	 * person class requires sn, and getProperties keeps it non-empty. Mail is added whenever it is
	 * non-empty, and errors are logged with their stack trace before being rethrown with the DN.
	 */
	public boolean insertCertificate(String dn, X509Certificate certificate, X509CRL crl, X509CRL arl) throws Exception	{
		
		dn =  DN.getLDAPString(m_dirctx, dn) + LDAP_ROOT_COMMA;
		try{
			if (DEBUG)logger.debug( "objectclass:");
			BasicAttributes modAttrs	= new BasicAttributes();
			BasicAttribute attr = new BasicAttribute("objectclass");								
			if (_isCA)
			{
				attr.add("top");					
				attr.add("applicationProcess");
				attr.add("certificationAuthority");
			}else{
				if (DEBUG)logger.debug( "attribute=top");
				if (DEBUG)logger.debug( "attribute=person");
				if (DEBUG)logger.debug( "attribute=organizationalPerson");
				if (DEBUG)logger.debug( "attribute=inetOrgPerson");

				attr.add("top");					
			 	attr.add("person");
				attr.add("organizationalPerson");
				attr.add("inetOrgPerson");
			}
			modAttrs.put(attr);
			if (DEBUG)logger.debug( "cn:" + _cn);
			modAttrs.put(new BasicAttribute("cn", _cn));
			if (!_isCA){
				if (DEBUG)logger.debug( "sn:" + _sn);
				modAttrs.put(new BasicAttribute("sn", _sn));
			}
			if ((_email != null) && (_email.length() != 0) ){
				if (DEBUG)logger.debug( "mail:" + _email);
				modAttrs.put(new BasicAttribute("mail", _email));
			}

			if (_isCA)
			{
				if (DEBUG)logger.debug( "caCertificate;binary");
				attr = new  BasicAttribute("caCertificate" + binaryOption);
				attr.add(certificate.getEncoded());
				modAttrs.put(attr);

				if (arl != null) {
					if (DEBUG)logger.debug( "authorityRevocationList;binary");
					attr = new  BasicAttribute("authorityRevocationList" + binaryOption);
					attr.add(arl.getEncoded());
					modAttrs.put(attr);
				} 
				if (crl != null) {
					if (DEBUG)logger.debug( "certificateRevocationList;binary");
					attr = new  BasicAttribute("certificateRevocationList" + binaryOption);
					attr.add(crl.getEncoded());
					modAttrs.put(attr);
				}
			}
			else
			{
				if (DEBUG)logger.debug( "userCertificate;binary");
				attr = new  BasicAttribute("userCertificate" + (v2Compatible?"":";binary"));
				attr.add(certificate.getEncoded());				
				modAttrs.put(attr);
			}
			
			m_dirctx.createSubcontext(dn	, modAttrs);								
			
		}catch(Exception e){
			logger.error( "insertCertificate", e);
			throw new Exception("insertCertificate(" + dn + ")" + "=" + e.getMessage());
		}
		return true;
	}

	/**
	 * Runs the filter _ldapRequest over the whole subtree below dn and returns every attribute of
	 * each match.
	 */
	public NamingEnumeration search(String dn, String _ldapRequest) throws NamingException{
					SearchControls searchCtls = new SearchControls();
					searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);	
					return m_dirctx.search(dn, _ldapRequest, searchCtls);						
	}
	
	/**
	 * Returns the attrName values of the first result that carries attributes, or null when there
	 * is no result or that result lacks attrName; later results are never read.
	 */
	@SuppressWarnings("unchecked")
	public Vector search(String dn, String _ldapRequest, String attrName) throws NamingException{
					NamingEnumeration	enume = search(dn, _ldapRequest);
					Vector v = new Vector();
	
					while (  enume != null &&  enume.hasMore() ){

							SearchResult sr = (SearchResult)enume.next();
							Attributes attrs = sr.getAttributes();
							if (attrs != null) {
								return extractValues(attrs, attrName);
							 }					
					}							
					return null;
			
	}
	
	/**
	 * Lets a caller supply an already open context instead of calling connect; v2Compatible is not
	 * updated on this path.
	 */
	public	void setDirContext(DirContext	ldapDirContext)	{
		this.m_dirctx = ldapDirContext;
	}		
	/**
	 * Must run before connect: it refreshes env and, for version 2, adds the compatibility key
	 * that connect reads.
	 */
	public void setLDAPVersion (int version) {
		ldapVersion = version;
		initProperties();
		if (ldapVersion==2) enableV2Compatibility();
	}
	public void setManagerNameAndPassword(String principal, String credentials)	{
		_login = principal;
		_passwd = credentials;
	}
	/**
	 * Copies every entry into env, replacing existing keys; each key must be a String or the cast
	 * fails. Authentication settings placed here win over stored credentials, because connect only
	 * fills authentication when it is absent.
	 */
	@SuppressWarnings("unchecked")
	public void setProperties(Hashtable props) {
		Enumeration keys = props.keys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			env.put(key, props.get(key));
		}
	}
	
	/**
	 * Closes the context but keeps the reference, so later calls on this instance reach a closed
	 * context until connect runs again. A close failure is only logged.
	 */
	public	void unbind() {
		try{
			if (m_dirctx != null) m_dirctx.close();
		}catch	(NamingException e){
			logger.error(e.getMessage());
		}
	}
	
	/**
	 * This overwrites the cached _dn, _cn, _sn and _email shared by the other methods. If
	 * parsing fails, the error is logged and thrown, so no caller goes on with the previous values.
	 */
	private void getProperties(String dn) throws Exception {
		DN xdn = null;
		try {			
			xdn = new DN(m_dirctx, dn);
			_xDn = xdn;					
			_dn = xdn.getDnLdap();
			_cn = xdn.CNGet();
			_sn = xdn.SNGet();			
			_email = xdn.EGet();			
			if (_sn == null || _sn.length() == 0) _sn = "Surname Unknown";
			_c = null;
		}catch (Exception e) {																				
			logger.error(e.getMessage());
			throw e;
		}	
	}
	
	private void getProperties(X509Certificate x509cert) throws Exception {
		// Reparses only when nothing is cached, when getProperties(String) has cleared _c, or when
		// a different certificate is passed; otherwise the fields from the previous call are
		// reused.
		if(_dn == null || _c == null || !x509cert.equals(_c)) {
				getProperties((x509cert.getSubjectDN()).toString());			
				_c = x509cert;	
		}
	}
	
	/**
	 * Expects root in the form o=value: the first two characters are dropped for LDAP_ROOT_VALUE
	 * and the attribute is always taken as o. Example: o=example gives LDAP_ROOT_VALUE example and
	 * LDAP_ROOT_COMMA ,o=example, while an empty root empties all three.
	 */
	public void setLDAP_ROOT(String root) {
		LDAP_ROOT = root ;
		if (LDAP_ROOT.equals("") == false) {
			LDAP_ROOT_VALUE = root.substring(2);
			LDAP_ROOT_ATTRIBUTE = "o";
			LDAP_ROOT_COMMA = "," + LDAP_ROOT;
		} else {
			LDAP_ROOT_VALUE = "";
			LDAP_ROOT_ATTRIBUTE = "";
			LDAP_ROOT_COMMA = "";
		}
	}
	
	/**
	 * Parses dn and creates its missing ancestors, starting from the first component.
	 */
	private boolean addLeaf(String dn) throws Exception{
			DN xdn = null;				
			xdn = new DN(m_dirctx, dn);
			
			return addLeaf(xdn, 0);		
	}	
	
	/**
	 * Walks _xDn, so getProperties must have run first.
	 */
	private boolean addLeaf() throws Exception{			
			return addLeaf(_xDn, 0);		
	}	
	
	/**
	 * Makes sure the component at index saut and every later one exist, recursing toward the last
	 * index, whose entry sits directly under LDAP_ROOT. A country is looked up in the getDomains
	 * list, and any other component by findEntry on getPathLdap(saut). If the component is
	 * missing, its parents are handled first, then it is created under getPathLdap(saut + 1) plus
	 * the root. Attributes other than o, ou, st, l and c, such as cn, are never created here;
	 * insertCertificate makes that entry.
	 */
	private boolean addLeaf(DN xdn, int saut) throws Exception	{
		String attribute = ""; 
		String value = ""; 
		String path = "";
		attribute = xdn.getLdapAttribute(saut);

		boolean exists = false;
		if (attribute.equalsIgnoreCase("c")) {
			value = xdn.getLdapValue(saut);
			Vector v = getDomains();			
			// Substring test on the lower-cased list: with domains [FR, DE] the string "[fr, de]"
			// contains fr, so a c=FR component counts as present.
			if (v.toString().toLowerCase().indexOf(value.toLowerCase()) >= 0) exists = true;
		} else exists = findEntry(xdn.getPathLdap(saut));	
		if (exists) return true;
		
		String parentDn = ""; 
		if (saut < (xdn.getNumberLdapAttributes() - 1)) {
			parentDn = xdn.getPathLdap(saut + 1);
			value = xdn.getLdapAttributeAndValue(saut);				
			addLeaf(xdn, saut + 1);		
		}else value = xdn.getLdapAttributeAndValue(saut);
		if (parentDn.equals("")) path = LDAP_ROOT;
		else path = parentDn +  LDAP_ROOT_COMMA;
		if (attribute.equalsIgnoreCase("o")) {
			addOrganization(value,path);
		} else if (attribute.equalsIgnoreCase("ou")){
			addOrganizationUnit(value,path);
		} else if (attribute.equalsIgnoreCase("st") ) {
			addState(value,path);
		} else if (attribute.equalsIgnoreCase("l") ) {
			addLocality(value,path);
		}else if (attribute.equalsIgnoreCase("c") ) {
			addStartingPoint(value);
		}
	    return true;
	}	
	
	/**
	 * Manual run: connects with the Environment settings, publishes one CA certificate with its
	 * CRL, reads the CRLs back for a fixed DN and logs the first one's issuer.
	 */
	public static  void main(String[] args) {	
		try {
			ClientBasicConfigurator.configure(Ldap.class);
			Ldap ldap = new Ldap();
			ldap.connect();
			FileInputStream in = new FileInputStream("Z:/CAtest/cert_ca1.cer");
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
			in.close();
			in = null;
			FileInputStream in2 = new FileInputStream("Z:/CAtest/crl_ca1.crl");
			X509CRL crl = (X509CRL)LoadX509LargeCRL.getCrl(in2);
			in2.close();
			in2 = null;
			ldap.addCACertificate(cert, crl, null);

			Principal prince  = cert.getSubjectDN();
			String princeName = prince.toString();
			X509CRL[] crlBases = ldap.getCRLs("CN=my ca 1, O=Internet Widgits Pty Ltd, L=Paris, ST=Ile-de-France, C=FR");
			prince = crlBases[0].getIssuerDN();
			princeName = prince.toString();
			if (DEBUG)logger.debug( "dn de la CRL: " + princeName);
			ldap.close();
		}catch (Exception ee) {
			logger.error( "main" , ee);
		}
	}
	
	/**
	 * Publishes a fixed list of CA certificates, each with its CRL file, or with none when the
	 * second element is null, and never with an ARL.
	 */
	private static void populateLdap(Ldap ldap) throws Exception {
		String[][] certAndCrlFiles = 
			{ 	
					{"Z:/atos/TelePro.cer", "Z:/atos/TelePro_2601.crl"}, 
			{"Z:/atos/MediaCert.cer", "Z:/atos/TelePro_2601.crl" }, 
			{"Z:/CAtest/cert_ca1.cer", "Z:/CAtest/crl_ca1.crl"}, 
			{"Z:/CCF/CCF_Certification.cer", "Z:/CCF/LatestCRL_2411.crl"}, 
			{"Z:/CCF/CCF_Elys_Certification.cer", "Z:/CCF/LatestCRL_2411.crl"}, 
			{"Z:/CertEurope/certeurope_root_ca.cer", "Z:/CertEurope/certeurope-3P.crl"}, 
			{"Z:/CertEurope/ac_certeurope_classe_3plus.cer", "Z:/CertEurope/certeurope-3P.crl"}, 
			{"Z:/Certigreffe/ac_certigreffe_classe_3plus.cer", "Z:/Certigreffe/certigreffe_2411.crl"}, 
			{"Z:/Certigreffe/certeurope_root_ca.cer", "Z:/Certigreffe/certigreffe_2411.crl"}, 
			{"Z:/certinomis/ac-a1.cer", null} , 
			{"Z:/certinomis/ac-a2.cer", "Z:/certinomis/aca2.crl"}, 
			{"Z:/certinomis/ac-a3-g1.cer", "Z:/certinomis/aca3_2201.crl"}, 
			{"Z:/certinomis/ac-a3-g2.cer", "Z:/certinomis/aca3_g2_2411.crl"}, 
			{"Z:/certinomis/ac-racine.cer", "Z:/certinomis/acracine_2201.crl"}, 
			{"Z:/certinomis/ac-corp.cer", "Z:/certinomis/accorp.crl"}, 
			{"Z:/chambersign/CAintermediaireChamberSignFranceInitio.cer", "Z:/chambersign/LatestCRL_3012.crl"}, 
			{"Z:/chambersign/CAprincipaleRootChamberSignFrance.cer", "Z:/chambersign/LatestCRL_3012.crl"}, 
			{"Z:/click-trust/ac_paiement.cer", "Z:/click-trust/LatestCRL_PAIEMENT_2411.crl"}, 
			{"Z:/click-trust/ac_tva.cer", "Z:/click-trust/LatestCRL_TVA_2411.crl"}, 
			{"Z:/click-trust/acracine.cer", null}, 
			{"Z:/Credit Lyonnais/CL_authentys.cer", "Z:/Credit Lyonnais/LatestCRL_2411.crl"}, 
			{"Z:/Credit Lyonnais/CL_authentys_ent.cer", "Z:/Credit Lyonnais/LatestCRL_2411.crl"}, 
			{"Z:/Credit Lyonnais/CL_racine.cer", "Z:/Credit Lyonnais/LatestCRL_2411.crl"}, 
			{"Z:/Declaracert/declaracert.cer", "Z:/Declaracert/LatestCRL_2411.crl"}, 
			{"Z:/Digigreffe/Digigreffe_root.cer", "Z:/Digigreffe/DIGIGREFFE-ROOT.crl"}, 
			{"Z:/Digigreffe/greffe-tc-paris-or-c.cer", "Z:/Digigreffe/LAST-GREFFE-TC-PARIS-OR-S.crl"}, 
			{"Z:/Digigreffe/greffe-tc-paris-or-s001.cer", "Z:/Digigreffe/LAST-GREFFE-TC-PARIS-OR-S.crl"}, 
			{"Z:/Digigreffe/greffe-tc-paris-or-s003.cer", "Z:/Digigreffe/LAST-GREFFE-TC-PARIS-OR-S.crl"}, 
			{"Z:/Natexis BP/ac_natexis.cer", "Z:/Natexis BP/LatestCRL_2411.crl"}, 
			{"Z:/Natexis BP/acracine.cer", "Z:/Natexis BP/LatestCRL_2411.crl"}, 
			{"Z:/SG Trust/SG_trust_auth.cer", "Z:/SG Trust/LatestCRL.crl"}, 
			{"Z:/SG Trust/SG_trust_racine.cer", "Z:/SG Trust/LatestCRL.crl"}, 
			{"Z:/SG Trust/SG_trust_service.cer", "Z:/SG Trust/LatestCRL.crl"}, 
			{"Z:/SG Trust/SG_trust_service_1.cer", "Z:/SG Trust/LatestCRL.crl"},
			{"Z:/myca/cert_ca1.cer", "Z:/myca/crl_ca1.crl"}
			};
		X509Certificate cert;
		X509CRL crl;
		// A file that cannot be opened or parsed stops the loop, and the certificates handled
		// before it stay published.
		for (int i = 0; i < certAndCrlFiles.length; i++) {
			FileInputStream in = new FileInputStream(certAndCrlFiles[i][0]);
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
			cert = (X509Certificate) cf.generateCertificate(in);
			in.close();
			crl = null;
			if (certAndCrlFiles[i][1] != null) {
				FileInputStream in2 = new FileInputStream(certAndCrlFiles[i][1]);
				crl = (X509CRL)LoadX509LargeCRL.getCrl(in2);
				in2.close();
			}
			ldap.addCACertificate(cert, crl, null);
		}
	}

 }
