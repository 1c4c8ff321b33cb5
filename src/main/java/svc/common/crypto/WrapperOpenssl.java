/*
 * Binds the native WrapperOpenssl library and exposes its SHA1withRSA sign and verify routines
 * through static pass-through methods, plus a connection test and a hex dump helper. The library
 * is loaded once, when the class is initialised, so every entry point depends on that load
 * succeeding.
 */
package svc.common.crypto;

import org.apache.log4j.Logger;

public class WrapperOpenssl {


  private static Logger logger = Logger.getLogger(WrapperOpenssl.class);
  /**
   * Read once at class load, so raising the log level later does not turn on the debug lines
   * below.
   */
  private final static boolean DEBUG = logger.isDebugEnabled();

  public final static int MAX_LENGTH_SIGNATURE_RSA = 128;
  //chargement de la librairie native WrapperOpenssl
  static{
    try{
      System.loadLibrary("WrapperOpenssl");

    } catch(java.lang.Throwable t) {

      logger.fatal("Probleme de liaison avec la librairie WrapperOpenssl.\n"+ t.toString());
      logger.fatal("La variable systeme java.library.path est:"+System.getProperty("java.library.path"));
      // Thrown from a static initialiser, this fails class initialisation, and later uses of the
      // class fail without retrying the load.
      throw new RuntimeException (t.getMessage());
    }
  }

  private static native String printTest();
	private static native int signSHA1withRSA(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dmp1, byte[] dmq1, byte[] iqmp, byte[] data, byte[] signature);
	private static native int verifySHA1withRSA(byte[] n, byte[] e, byte[] data, byte[] signature);

  protected WrapperOpenssl() {
  }

  public static final String testLibraryConnection(){
    String result = printTest();
    System.out.println(result);
    return result;
  }
  public static final int callSignSHA1withRSA(byte[] n,
    byte[] e, byte[] d, byte[] p, byte[] q, byte[] dmp1, byte[] dmq1, byte[] iqmp, byte[] data, byte[] signature) {
		if (DEBUG)
			logger.debug("callSignSHA1withRSA start JNI");
			
		return signSHA1withRSA(n, e, d, p, q, dmp1, dmq1, iqmp, data, signature);
	}
	public static final int callVerifySHA1withRSA(byte[] n, byte[] e, byte[] data, byte[] signature) {
		if (DEBUG)
			logger.debug("callVerifySHA1withRSA start JNI");

		return WrapperOpenssl.verifySHA1withRSA(n, e, data, signature);
	}  
	public static String xDump(byte[] in){
    StringBuffer sbToHex = new StringBuffer();

    for(int i = 0 ; i< in.length; i++){
      // A newline comes before bytes 0, 12, 24 and so on, so the dump starts with a newline and
      // shows 12 tab-separated values per row.
      if(i%12 == 0)
        sbToHex.append("\n");

      // Masking with 0xff turns a negative byte into 0..255 before formatting, so -1 becomes ff;
      // no leading zero is added, so 0x0a prints as a.
      sbToHex.append(Integer.toHexString(in[i]&0xff));
      sbToHex.append("\t");
    }

    String sDump = sbToHex.toString();
    System.out.println(sDump);
    return sDump;
  }
}
