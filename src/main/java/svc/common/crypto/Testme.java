/*
 * Runs four manual checks of a native SHA1withRSA signer, in order: loading the native library,
 * then signing and verifying with a freshly generated RSA key pair through the provider named
 * WRAPPEROPENSSL, then signing with the key and certificate held by Crypto, then cross-checking a
 * native signature against Bouncy Castle. Each test sets the same jboss.server.home.dir property
 * first, so any one of them can be called alone. Results are only printed, never asserted, and
 * provider or key failures leave main through its declared exceptions.
 */
package svc.common.crypto;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Testme {
  public static void main(String args[]) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
    test0();
    test1(args);
    test2(args);
    test3(args);
  }
  //juste tester si on peut charger la librairie
  public static void test0(){
    System.setProperty("jboss.server.home.dir","C:/usr/server/jboss-3.2.3/server/default");

    // Calling any WrapperOpenssl method first runs its static loader, so a missing library shows
    // up here as a class initialisation error and not inside the later tests.
    WrapperOpenssl.testLibraryConnection();
  }
  /*
    ce test teste la librairie en prenant une bi-cle Java et un provider securite Java
    la librairie est injecte dans le provider comme alternative a la doc sun
     */
  public static void test1(String args[]) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
    System.setProperty("jboss.server.home.dir","C:/usr/server/jboss-3.2.3/server/default");

    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    keyGen.initialize(1024);

    KeyPair pair = keyGen.genKeyPair();
    PrivateKey privateKey = pair.getPrivate();

    PublicKey publicKey = pair.getPublic();

    Crypto.getInstance();
    // Signature.getInstance with an explicit provider name throws NoSuchProviderException unless a
    // provider of that name is installed, so registration has to come before the lookup.
    Security.addProvider(new CsignProvider());
    String algoSHA1withRSA = "SHA1withRSA";
    Signature signer = Signature.getInstance(algoSHA1withRSA,"WRAPPEROPENSSL");

    byte message[] =  "message de test".getBytes();


    signer.initSign(privateKey);
    signer.update(message);
    byte[] signature = signer.sign();
    WrapperOpenssl.xDump(signature);

    // Byte 6 is overwritten after signing, so verification runs over data that differs from what
    // was signed, and the printed flag shows whether the signer notices.
    message[6]=100;

    signer.initVerify(publicKey);
    signer.update(message);
    boolean verifie = signer.verify(signature);
    System.out.println("signature C is:"+verifie);
  }
  public static void test2(String args[]) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {

    System.setProperty("jboss.server.home.dir","C:/usr/server/jboss-3.2.3/server/default");

    Crypto crypto = Crypto.getInstance();
    String algoSHA1withRSA = "SHA1withRSA";
    Signature signer = Signature.getInstance(algoSHA1withRSA,"WRAPPEROPENSSL");


    byte message[] =  "message de test".getBytes();

    signer.initSign(crypto.getPrivateKey());
    signer.update(message);
    byte signature[] = signer.sign();
    WrapperOpenssl.xDump(signature);




    // Verification uses whatever Crypto.getCertificate returns, so a true result means the stored
    // private key and that certificate belong together.
    signer.initVerify(crypto.getCertificate());
    signer.update(message);
    boolean verifie = signer.verify(signature);
    System.out.println("signature is:"+verifie);

  }
  /**
    ce test teste la librairie en prenant une bi-cle Java et un provider securite Java
    la librairie est injecte dans le provider comme alternative a la doc sun
     * @param args String[]
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
  public static void test3(String args[]) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
    System.setProperty("jboss.server.home.dir","C:/usr/server/jboss-3.2.3/server/default");

    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
    keyGen.initialize(1024);

    KeyPair pair = keyGen.genKeyPair();
    PrivateKey privateKey = pair.getPrivate();

    PublicKey publicKey = pair.getPublic();

    Crypto.getInstance();
    // insertProviderAt leaves a provider whose name is already installed where it is and returns
    // -1, which happens here once test1 has added CsignProvider; the lookups below name their
    // providers explicitly, so position does not change which one is used.
    Security.insertProviderAt(new CsignProvider(),1);
    Security.insertProviderAt(new BouncyCastleProvider(),2);
    String algoSHA1withRSA = "SHA1withRSA";
    Signature signerC = Signature.getInstance(algoSHA1withRSA,"WRAPPEROPENSSL");//java Wrapper Openssl
    // One signature is checked by two implementations, the native signer on its own output and
    // Bouncy Castle, so differing printed flags point at the native side.
    Signature signerJ = Signature.getInstance(algoSHA1withRSA,"BC");//java BC

    byte message[] =  "message de test".getBytes();

    signerC.initSign(privateKey);
    signerC.update(message);
    byte[] signature = signerC.sign();

    signerC.initVerify(publicKey);
    signerC.update(message);
    boolean verifieC = signerC.verify(signature);
    System.out.print("signature C is:"+verifieC);
    signerJ.initVerify(publicKey);
    signerJ.update(message);
    boolean verifieJ = signerJ.verify(signature);
    System.out.println(" AND signature J is:"+verifieJ);
  }
}
