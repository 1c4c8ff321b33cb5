package svc.common.crypto;

import java.security.Provider;

/**
 * Provider securite WRAPPEROPENSSL : SHA1withRSA par la librairie native WrapperOpenssl (JNI).
 */
public class CsignProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public CsignProvider() {
	super("WRAPPEROPENSSL", "1.0", "SHA1withRSA par OpenSSL (librairie native WrapperOpenssl)");
	put("Signature.SHA1withRSA", SignatureSha1WithRsa.class.getName());
    }
}
