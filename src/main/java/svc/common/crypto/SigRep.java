/*
 * Signs OCSP responses and plain strings with the private key held by the Crypto instance. Each
 * call builds a fresh JCA Signature for the configured algorithm, taken from the named provider
 * when Crypto registered one. When INFO logging is on, the elapsed signing time in milliseconds is
 * logged.
 */
package svc.common.crypto;

import codec.ocsp.BasicOCSPResponse;
import codec.ocsp.OCSPResponse;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.log4j.Logger;

import svc.common.tools.NoCarriageReturnBase64Encoder;

/**
 * Signature des réponses OCSP et de messages via JCA (Java Cryptography Architecture).
 */
public class SigRep {


    /**
     * Fetched once during class initialisation, so every method uses whatever instance existed at
     * that moment.
     */
    private static Crypto crypto=Crypto.getInstance();

    private static final Logger logger = Logger.getLogger(SigRep.class);
    private static final boolean DEBUG = logger.isDebugEnabled();
    private static final boolean INFO = logger.isInfoEnabled();

    protected SigRep() {
	super();
    }

    /**
     * Fonction principale de signature d'une réponse ocsp.
     * @param resp de type OCSPResponse non signé.
     * @return resp de type OCSPResponse signé.
     */
    public static OCSPResponse sign(OCSPResponse resp) throws Exception {
	long beginTime=0;
	if (INFO)
	    beginTime=System.currentTimeMillis();
	if (crypto.getPrivateKey() == null)
	    throw new Exception("no private Key");
	//Signing     resp.sign()
	java.security.Signature signature = null;
	BasicOCSPResponse bresp = resp.getBasicOCSPResponse();
	// The provider name is null when no CRYPTO.PROVIDER was configured, and the platform's default
	// provider order then applies.
	if (crypto.getProviderName() == null) {
	    //"SHA1withRSA", "SHA1hashDSA",...
	    signature = java.security.Signature.getInstance(crypto.getSignAlgo());
	} else {
	    signature = java.security.Signature.getInstance(crypto.getSignAlgo(), crypto.getProviderName());
	}
	signature.initSign(crypto.getPrivateKey());
	// Signs the basic response and includes the chain from Crypto. The result is a new
	// OCSPResponse wrapping the signed basic response.
	bresp.sign(signature,crypto.getCerts());
	if (INFO)
	    writeTimeLog(beginTime);
	return new OCSPResponse(bresp);
    }

    /**
     * Signe un bloc de données avec l'algorithme fixé dans le .properties.
     * @param message à signer.
     * @return la signature produite.
     */
    public static byte[] sign(String message){
	// Errors are logged and null is returned instead of an exception. The message bytes use the
	// platform default charset, so the same string may sign differently on another platform.
	byte[] signature=null;
	try {
	    Signature engineSign = null;
	    if (crypto.getProviderName() == null) {
		//"SHA1withRSA", "SHA1hashDSA",...
		engineSign = Signature.getInstance(crypto.getSignAlgo());
	    } else {
		engineSign = Signature.getInstance(crypto.getSignAlgo(), crypto.getProviderName());
	    }
	    engineSign.initSign(crypto.getPrivateKey());
	    engineSign.update(message.getBytes());
	    signature = engineSign.sign();
	} catch (InvalidKeyException e) {
	    logger.error(e.getMessage(),e);
	} catch (NoSuchAlgorithmException e) {
	    logger.error(e.getMessage(),e);
	} catch (NoSuchProviderException e) {
	    logger.error(e.getMessage(),e);
	} catch (SignatureException e) {
	    logger.error(e.getMessage(),e);
	}
	return signature;
    }

    public static String signAndBase64(String message) {
	long beginTime = 0;
	if (INFO)
	    beginTime = System.currentTimeMillis();
	// A null signature from sign() passes straight through as a null result. The logged time
	// covers only the signing.
	byte[] signature = sign(message);
	if (INFO)
	    writeTimeLog(beginTime);
	if (signature == null)
	    return null;
	NoCarriageReturnBase64Encoder encoder=new NoCarriageReturnBase64Encoder();
	return encoder.encode(signature);
    }

    private static void writeTimeLog(long beginTime) {
	long chrono=System.currentTimeMillis()-beginTime;
	logger.info(new Long(chrono));
    }

}
