/*
 * JCA SignatureSpi for SHA1withRSA whose signing and verifying are done by native calls on
 * WrapperOpenssl. engineInitSign splits an RSA CRT private key into its eight components as byte
 * arrays, and engineInitVerify keeps only the modulus and exponent. Update calls accumulate the
 * whole message in memory. engineSign or engineVerify then passes everything to the native side in
 * one call and clears the buffer. The state field records which mode the last init selected.
 */
package svc.common.crypto;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Class Signature (SHA1withRSA) s'appuyant sur WrapperOpenssl (JNI).
 */
public class SignatureSha1WithRsa extends SignatureSpi {

    /**
     * Accumulated message bytes. It is null until the first update after an init or after a sign
     * or verify.
     */
    private byte[] data;
    private byte[] iqmp = null;
    private byte[] dmq1 = null;
    private byte[] dmp1 = null;
    private byte[] q =null;
    private byte[] p =null;
    private byte[] d =null;
    private byte[] e =null;
    private byte[] n =null;
    /**
     * Update calls reject only the negative UNINITIALIZED state, while sign and verify each
     * require their own exact mode.
     */
    private static final byte UNINITIALIZED = -1;
    private static final byte INITIALIZED = 0;
    private static final byte SIGN = 1;
    private static final byte VERIFY = 2;
    private byte state;

    public SignatureSha1WithRsa() {
	this.data = null;
	this.state = UNINITIALIZED;
    }

    protected byte[] engineSign() throws SignatureException {
	if (this.data == null) {
	    throw new SignatureException("data to sign is empty");
	}
	if (this.state != SIGN) {
	    throw new SignatureException("invalid context");
	}
	//appel JNI pour calculer la signature à partir de n, e, d, p, q, dmp1, dmq1, iqmp et data
	byte[] signature=null;
	// The native call writes into a buffer of the maximum size and returns the real length, with 0
	// meaning failure. For example, a 2048-bit key gives 256 bytes, so only those are copied out
	// when the buffer is larger.
	byte[] tmpSig = new byte[WrapperOpenssl.MAX_LENGTH_SIGNATURE_RSA];
	int actSigLen=WrapperOpenssl.callSignSHA1withRSA(n, e, d, p, q ,dmp1, dmq1,iqmp,data,tmpSig);
	// Cleared before the result is checked, so a failed call also leaves the object ready for new
	// data.
	this.data = null;
	if (actSigLen == 0) {
	    throw new SignatureException("unable to sign with WrapperOpenssl");
	}
	if (tmpSig.length > actSigLen) {
	    signature = new byte[actSigLen];
	    System.arraycopy(tmpSig, 0, signature, 0, actSigLen);
	} else {
	    signature = tmpSig;
	}
	return signature;
    }

    protected void engineUpdate(byte[] data) throws SignatureException {
	if (this.state < 0) {
	    throw new SignatureException("signature object is not initialized properly");
	}
	engineUpdate(data, 0, data.length);
    }

    protected void engineUpdate(byte input) throws SignatureException {
	if (this.state < 0) {
	    throw new SignatureException("signature object is not initialized properly");
	}
	engineUpdate(new byte[] { input }, 0, 1);
    }


    protected void engineUpdate(byte[] input, int offset, int len) throws SignatureException {
	if (this.state < 0) {
	    throw new SignatureException("signature object is not initialized properly");
	}
	// Each update copies all earlier bytes into a new array. For example, 100 bytes followed by 50
	// bytes gives a 150-byte buffer.
	byte[] old = this.data == null ? new byte[0] : this.data;
	this.data = new byte[old.length + len];
	System.arraycopy(old, 0, this.data, 0, old.length);
	System.arraycopy(input, offset, this.data, old.length, len);
    }

    protected Object engineGetParameter(String param) throws InvalidParameterException {
	return null;
    }


    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
	if (!(privateKey instanceof RSAPrivateCrtKey)) throw new InvalidKeyException("Not a RSA CRT Private Key");
	RSAPrivateCrtKey rsaPriCRTKey=(RSAPrivateCrtKey)privateKey;
	// BigInteger.toByteArray gives big-endian two's-complement bytes, so a component whose top bit
	// is set carries an extra leading zero byte.
	n =rsaPriCRTKey.getModulus().toByteArray();
	e =rsaPriCRTKey.getPublicExponent().toByteArray();
	d =rsaPriCRTKey.getPrivateExponent().toByteArray();
	p =rsaPriCRTKey.getPrimeP().toByteArray();
	q =rsaPriCRTKey.getPrimeQ().toByteArray();
	dmp1 =rsaPriCRTKey.getPrimeExponentP().toByteArray();
	dmq1 =rsaPriCRTKey.getPrimeExponentQ().toByteArray();
	iqmp =rsaPriCRTKey.getCrtCoefficient().toByteArray();
	this.data = null;
	this.state = SIGN;
    }

    protected void engineInitVerify(PublicKey pubKey) throws InvalidKeyException {
	if (!(pubKey instanceof RSAPublicKey)) throw new InvalidKeyException("Not a RSA Public Key");
	RSAPublicKey rsaPubKey = (RSAPublicKey) pubKey;
	this.n =rsaPubKey.getModulus().toByteArray();
	this.e =rsaPubKey.getPublicExponent().toByteArray();
	this.data = null;
	this.state = VERIFY;
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
	if (this.data == null) {
	    throw new SignatureException("data to sign is empty");
	}
	if (this.state != VERIFY) {
	    throw new SignatureException("invalid context");
	}
	// appeler JNI
	int res=WrapperOpenssl.callVerifySHA1withRSA(n, e, data, signature);
	this.data = null;
	if (res < 0) {
	    throw new SignatureException("unable to verify signature with WrapperOpenssl");
	}
	if (res == 1)
	    return true;
	return false;
    }


    /**
     * Parameters are not supported: setting is ignored, and engineGetParameter always returns
     * null.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {	}



}
