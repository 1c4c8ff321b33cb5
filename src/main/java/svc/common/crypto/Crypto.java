/*
 * Loads a signing identity (a private key, its certificate and the certificate chain) from a Java
 * keystore or a PKCS#12 file named in a properties file, and exposes it through one lazily created
 * instance. getInstance reads the properties from the path given by Environment, builds the
 * instance, and then may blank the passphrase in that file. The constructor registers the
 * configured JCA provider, seeds a SecureRandom, loads the key material, and derives the responder
 * name, public key and PEM strings. Any failure during construction is logged and rethrown as one
 * SignatureException, which getInstance logs, leaving no instance.
 */
package svc.common.crypto;

import codec.asn1.ASN1Exception;
import codec.pkcs12.PFX1;
import codec.util.UTIL;
import codec.x501.BadNameException;
import codec.x501.Name;
import codec.x509.X509Exception;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

import svc.common.environment.BundleWithVariables;
import svc.common.environment.Environment;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.NoCarriageReturnBase64Encoder;

/**
 * Un objet (singleton) permettant de gérer l'accés aux données "private Key & Certificate" dans le keystore java. 
 *
 */
public class Crypto {

    private static final Logger logger = Logger.getLogger(Crypto.class);
    private static final boolean DEBUG = logger.isDebugEnabled();


    private PrivateKey _privKey = null;
    private PublicKey _pubKey = null;
    private SecureRandom _random = null;
    private X509Certificate[] _certs = null; //certificat et chaine du répondeur
    private X509Certificate _x509 = null;	 //certificat du répondeur
    private Name _responderName = null;		 //nom du répondeur OCSP
    private String _alias = null;
    private String _providerName = null;
    // définir le fichier keystore ou p12
    private String _fileKEYSTORE = null;		//keystore java
    private String _fileP12 = null;				//nom du fichier p12

    private String _signAlgo = null;

    private String svcCaCertificatePem=null;
    private String svcCertificatePem=null;

    /**
     * Stays null until a construction succeeds, so after a failed attempt each later getInstance
     * call retries and returns null if it fails again.
     */
    private static Crypto singleInstance=null;
    /**
     * Shared by the static methods and the constructor. The constructor overwrites it with its
     * argument, so a direct constructor call (as in main) also changes what isActiveWrapperOpenssl
     * and destroyPasswordKeystore read.
     */
    private static Properties _properties=null;

    public static Crypto getInstance(){
	if (singleInstance==null){
	    FileInputStream is=null;
	    try {
		String pathProps = Environment.getInstance().getPathToVAFile();
		is=new FileInputStream(pathProps);
		_properties=new Properties();
		_properties.load(is);
		singleInstance=new Crypto(_properties);
		// Runs only when the constructor returned, because a failed construction throws before
		// this line. It rewrites the file that was just read.
		destroyPasswordKeystore();
	    } catch (FileNotFoundException e) {
		logger.error(e.getMessage(), e);
	    } catch (IOException e) {
		logger.error(e.getMessage(), e);
	    } catch (SignatureException e) {
		logger.error(e.getMessage(), e);
	    } finally {
		try {
		    if (is!=null)
			is.close();
		} catch (IOException e) {
		    logger.warn("Echec de la fermeture du flux pour svc-crypto.properties");
		}
	    }
	}
	return singleInstance;
    }

    /**
     * @param kProperties les paramètres d'accés au provider crypto.
     */
    protected Crypto(Properties kProperties) throws SignatureException {
	// Must be assigned before isActiveWrapperOpenssl is called below, since that method reads the
	// static field rather than the argument.
	_properties = kProperties;
	boolean error=false;
	try {
	    // SHA1withRSA is the default and the only algorithm for which the OpenSSL wrapper can be
	    // switched on.
	    _signAlgo = kProperties.getProperty("SIGNATURE.ALGO", "SHA1withRSA");
	    String crypto_provider = _properties.getProperty("CRYPTO.PROVIDER");
	    if (crypto_provider != null) {
		// With the wrapper active, CsignProvider takes position 2 and supplies _providerName, and
		// the configured provider is placed at 3 behind it. Otherwise the configured provider sits
		// at 2 and supplies the name. In both cases the first installed provider stays ahead.
		// SigRep later requests the signature engine by this name.
		if (isActiveWrapperOpenssl(_signAlgo)) {
		    // provider CSign pour le wrapperOpenssl
		    WrapperOpenssl.testLibraryConnection();
		    CsignProvider csignProvider = new CsignProvider();
		    _providerName = csignProvider.getName();
		    Security.insertProviderAt(csignProvider, 2);
		    // provider configuré, en 3ème position
		    Class<?> c = Class.forName(crypto_provider);
		    Provider p = (Provider) c.newInstance();
		    Security.insertProviderAt(p, 3);
		} else {
		    Class<?> c = Class.forName(crypto_provider);
		    Provider p = (Provider) c.newInstance();
		    _providerName = p.getName();
		    Security.insertProviderAt(p, 2);
		}
		if (DEBUG) logger.debug("Crypto:Provider=" + _providerName);
	    }

	    // RANDOM names a SecureRandom algorithm. An unknown name falls back to the default
	    // generator instead of failing.
	    String rnd_name = kProperties.getProperty("RANDOM");
	    byte[] seed = kProperties.getProperty("SEED") == null ? null : kProperties.getProperty("SEED").getBytes();
	    if (rnd_name == null) {
		_random = new SecureRandom();
	    } else {
		try {
		    _random = SecureRandom.getInstance(rnd_name);
		} catch (NoSuchAlgorithmException e) {
		    if (DEBUG)
			logger.debug("Crypto:..unable to find algorithm (" + rnd_name + "), try default");
		    _random = new SecureRandom();
		}
	    }
	    //Seed The Random Number Generator
	    // avec les données utilisateur, sinon /dev/urandom, sinon des éléments du système et la graine du générateur
	    if (seed == null || seed.length == 0) {
		File f = new File("/dev/urandom");
		if (f.exists()) {
		    if (DEBUG)
			logger.debug("Crypto:..seed with 32 bytes from /dev/urandom");
		    FileInputStream in = new FileInputStream(f);
		    seed = new byte[32];
		    in.read(seed);
		    in.close();
		} else {
		    // some 'pseudo' random elements of the system
		    if (DEBUG)
			logger.debug("Crypto:..seed with some 'pseudo' elements of the system");
		    Properties p = System.getProperties();
		    MessageDigest md = MessageDigest.getInstance("SHA1");
		    // Only the low 8 bits of the clock are kept, so this contributes a value from 0 to
		    // 255.
		    long n = System.currentTimeMillis() & 0xFFL;
		    md.update(String.valueOf(n).getBytes());
		    md.update(String.valueOf(this.hashCode()).getBytes());
		    md.update(p.toString().getBytes());
		    n = Runtime.getRuntime().freeMemory();
		    md.update(String.valueOf(n).getBytes());
		    md.update(_random.generateSeed(32));
		    seed = md.digest();
		}
	    } else { // not null
		if (DEBUG)
		    logger.debug("Crypto:..seed with user data");
	    }
	    // For SecureRandom, setSeed adds to the existing seed instead of replacing it.
	    if (seed != null)
		_random.setSeed(seed);
	    // chargement de la clé privée et des certificats
	    String pwd = kProperties.getProperty("PASSPHRASE");
	    // controle la présence du fichier source KEYSTORE s'il existe
	    _fileKEYSTORE = kProperties.getProperty("KEYSTORE") == null ? null : BundleWithVariables.substituteVar(kProperties.getProperty("KEYSTORE"));
	    _fileP12 = kProperties.getProperty("P12");
	    String alias = kProperties.getProperty("ALIAS");

	    if (_fileKEYSTORE != null) {
		File f = new File(_fileKEYSTORE);
		if (!f.exists()) {
		    logger.fatal("impossible de trouver le fichier keystore.");
		    // Raised without a message and caught below, so it ends up as the generic
		    // SignatureException.
		    throw new KeyStoreException();
		}
		String keyStoreType = kProperties.getProperty("JTYPE", "JKS");
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		if (DEBUG)
		    logger.debug("Crypto:Responder KeyStore file (" + keyStoreType + ")=" + _fileKEYSTORE);
		try (FileInputStream ksIn = new java.io.FileInputStream(f)) {
		    // The same PASSPHRASE opens the store and recovers the key below.
		    ks.load(ksIn, pwd.toCharArray());
		}
		// Without ALIAS, the first alias holding a private key is chosen and written back into the
		// same Properties object under ALIAS. With ALIAS, it is accepted only if it is a key
		// entry. Otherwise _alias stays null and the exception below is thrown.
		if (alias == null) {
		    for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias)) {
			    this._alias = alias;
			    break;
			}
		    }
		    // le 1er alias ayant une cle privée devient l'alias par défaut
		    if (alias != null) {
			kProperties.setProperty("ALIAS", alias);
		    }
		} else {
		    if (ks.isKeyEntry(alias))
			this._alias = alias;
		}
		if (this._alias == null) {
		    logger.fatal("Crypto:..no private key found !");
		    throw new GeneralSecurityException("no private key found");
		}
		if (DEBUG)
		    logger.debug("Crypto:..alias=" + this._alias);
		_x509 = (X509Certificate) ks.getCertificate(this._alias);
		_privKey = (PrivateKey) ks.getKey(this._alias, pwd.toCharArray());
		if (DEBUG)
		    logger.debug("Crypto:..found private key.");
		// Element 0 of the chain is the signing certificate and element 1 is its issuer. The CA
		// PEM is therefore set only when the chain holds at least two certificates, and stays null
		// otherwise.
		Certificate[] chain = ks.getCertificateChain(alias);
		_certs = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++)
		    _certs[i] = (X509Certificate) chain[i];
		if (chain.length > 1){
		    svcCaCertificatePem=x509EncodeToPem(_certs[1]);
		}
		if (DEBUG)
		    logger.debug("Crypto:..found certificate chain ("+ chain.length+") certificates).");
	    } else {
		// Neither KEYSTORE nor P12 is configured, so nothing can be loaded.
		if (_fileP12 == null) {
		    throw new FileNotFoundException("p12 or keystore filename not found");
		}
		File f = new File(_fileP12);
		if (!f.exists()) {
		    logger.fatal("impossible de trouver le fichier p12.");
		    throw new KeyStoreException();
		}
		if (DEBUG)
		    logger.debug("Crypto:Responder P12 file=" + _fileP12);
		PFX1 p12 = new PFX1();
		// The PKCS#12 file is DER-decoded and then opened with the passphrase before any key or
		// certificate is read.
		UTIL.DERDecode(p12, _fileP12);
		p12.open(pwd);
		if (alias != null) {
		    _privKey = p12.getPrivateKey(alias);
		    this._alias = alias;
		} else {
		    _privKey = p12.getPrivateKey();
		    // Without ALIAS, the key's friendly name becomes the alias, with "?" used when it has
		    // none, and the result is stored under ALIAS. This branch never sets
		    // svcCaCertificatePem.
		    this._alias = p12.getFriendlyName(_privKey);
		    if (this._alias == null)
			this._alias = "?";
		    kProperties.setProperty("ALIAS", this._alias);
		}
		_certs = p12.getCertificates();
		_x509 = p12.getCertificate(_privKey);
		if (DEBUG)
		    logger.debug("Crypto:..alias=" + this._alias);
		if (DEBUG)
		    logger.debug("Crypto:..found private key.");
		if (DEBUG)
		    logger.debug("Crypto:..found certificate chain (" + _certs.length + " certificates).");
	    }
	    // Keeps alias and key consistent: if either one is missing, both are cleared, so
	    // hasPrivateKey reports false.
	    if (this._alias == null || _privKey == null){
		_privKey = null;
		this._alias = null;
	    }
	    // The responder name, the public key and the certificate PEM are all taken from the
	    // signing certificate, so they stay null when no certificate was found.
	    if (_x509 != null) {
		_responderName = new Name(_x509.getSubjectDN().getName());
		if (DEBUG)
		    logger.debug("Crypto:responderName=" + _responderName.getName());
		_pubKey = _x509.getPublicKey();
		svcCertificatePem=x509EncodeToPem(_x509);
	    }
	} catch (FileNotFoundException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (NoSuchAlgorithmException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (KeyStoreException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (CertificateException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (UnrecoverableKeyException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (InstantiationException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (IllegalAccessException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (ClassNotFoundException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (IOException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (ASN1Exception e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (GeneralSecurityException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (X509Exception e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	} catch (BadNameException e) {
	    error=true;
	    logger.error(e.getMessage(), e);
	}
	// The specific cause has already been logged, and callers see only this one exception type.
	if (error)
	    throw new SignatureException("objet crypto mal initialise.");
    }

    /**
     * Acts only when DESTROY is "true" (case-insensitive). It reads the whole file first and opens
     * the writer afterwards, because FileWriter truncates the file. Every line starting with
     * PASSPHRASE, including longer keys with that prefix, becomes "PASSPHRASE=". Other lines are
     * kept, each ending in "\n". The static _properties still holds the passphrase in memory.
     */
    private static void destroyPasswordKeystore() {
	boolean destroyPasswordKeystore=false;
	String destroyPasswordKeystoreStr=_properties.getProperty("DESTROY");
	if (destroyPasswordKeystoreStr != null) {
	    destroyPasswordKeystore=destroyPasswordKeystoreStr.equalsIgnoreCase("true");
	}
	if (destroyPasswordKeystore){
	    String pathProps = Environment.getInstance().getPathToVAFile();
	    BufferedReader in=null;
	    PrintWriter out=null;
	    try {
		in=new BufferedReader(new FileReader(pathProps));
		String line=null;
		StringBuffer content=new StringBuffer();
		do {
		    line = in.readLine();
		    if (line!=null) {
			if (line.startsWith("PASSPHRASE")) {
			    content.append("PASSPHRASE=");
			    content.append("\n");
			} else {
			    content.append(line);
			    content.append("\n");
			}
		    }
		} while (line!=null);
		out=new PrintWriter(new BufferedWriter(new FileWriter(pathProps)));
		out.print(content.toString());
	    } catch (IOException e) {
		logger.error("destroyPasswordKeystore", e);
	    } finally {
		if (out!=null) {
		    out.close();
		}
		if (in!=null) {
		    try {
			in.close();
		    } catch (IOException e) {
		    }
		}
	    }
	} else {
	    logger.info("deleting password is not required");
	}
    }

    public X509Certificate getCertificate() {
	return _x509;
    }

    public Name getResponderName() {
	return _responderName;
    }

    public boolean hasPrivateKey() {
	if (_privKey==null)
	    return false;
	return true;
    }

    public boolean hasCertificate() {
	// _responderName is set only when a certificate was loaded, so it serves as the
	// certificate-present flag.
	if (_responderName==null)
	    return false;
	return true;
    }

    public PrivateKey getPrivateKey() {
	return _privKey;
    }

    public PublicKey getPublicKey() {
	return _pubKey;
    }

    public boolean isActiveWrapperOpenssl(String signalgo) {
	// Returns true only for SHA1withRSA (case-insensitive) combined with WRAPPEROPENSSL.ACTIVE set
	// to "true" in the shared static properties.
	if (! signalgo.equalsIgnoreCase("SHA1withRSA"))
	    return false;
	String wrapperOpenssl=_properties.getProperty("WRAPPEROPENSSL.ACTIVE");
	return  "true".equalsIgnoreCase(wrapperOpenssl) ;
    }

    public String getProviderName() {
	return _providerName;
    }

    public String getSignAlgo() {
	return _signAlgo;
    }

    public X509Certificate[] getCerts() {
	return _certs;
    }

    public String getSvcCaCertificatePem() {
	return svcCaCertificatePem;
    }

    public String getSvcCertificatePem() {
	return svcCertificatePem;
    }

    /**
     * Returns null for a null certificate. Otherwise the DER encoding is Base64-encoded as a
     * single line between the BEGIN and END markers, with no trailing newline.
     */
    public static String x509EncodeToPem(X509Certificate x509Cert) throws CertificateEncodingException{
	if (x509Cert==null)
	    return null;
	NoCarriageReturnBase64Encoder noCarriageReturnBase64Encoder = new NoCarriageReturnBase64Encoder();
	String signedPemChain = noCarriageReturnBase64Encoder.encode(x509Cert.getEncoded());
	signedPemChain = "-----BEGIN CERTIFICATE-----" + "\n" + signedPemChain + "\n" + "-----END CERTIFICATE-----";
	return signedPemChain;
    }


    /* Fonction de test rapide du chargement de la clé et du certificat */
    public static void main(String args[]) throws SignatureException {
	// Builds the properties in code (a FlexiCore provider and a P12 file) and calls the
	// constructor directly, so neither getInstance nor the DESTROY step runs.
	ClientBasicConfigurator.configure(Crypto.class);
	Properties properties=new Properties();
	properties.setProperty("KEYSIZE","1024");
	properties.setProperty("CRYPTO.PROVIDER","de.flexiprovider.core.FlexiCoreProvider");
	String p12path="C:/usr/java/eclipse/workspace/Common/certs/valcer.p12";
	properties.setProperty("P12",p12path);
	properties.setProperty("PASSPHRASE","PASSPHRASE_PLACEHOLDER");
	Crypto crypto=new Crypto(properties);
	logger.debug("hasPrivateKey ="+crypto.hasPrivateKey());
	logger.debug("hasCertificate="+crypto.hasCertificate());
    }

}
