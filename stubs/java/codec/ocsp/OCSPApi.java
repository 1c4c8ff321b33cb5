// Stand-in for the codec OCSP library's client: posts OCSP requests over HTTP
// (application/ocsp-request) and reads the answers.
package codec.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OCSPApi {

    private final URL url;
    private final X509Certificate va;
    private final List<X509Certificate[]> pairs = new ArrayList<X509Certificate[]>();
    private OCSPResponse response;

    /**
     * @param url the responder
     * @param va the responder certificate: when given, sendRequest() refuses an answer whose
     *        signature does not verify with it
     */
    public OCSPApi(String url, X509Certificate va) throws OCSPException {
        this.url = toURL(url);
        this.va = va;
    }

    /** Adds {@code subject} (issued by {@code issuer}) to the request sendRequest() posts. */
    public void addRequest(X509Certificate subject, X509Certificate issuer) throws OCSPException {
        CertID.of(subject, issuer);
        pairs.add(new X509Certificate[] {subject, issuer});
    }

    /** Posts one request for every certificate added and keeps the answer. */
    public void sendRequest() throws OCSPException {
        OCSPRequest req = new OCSPRequest();
        for (X509Certificate[] p : pairs) {
            req.addRequest(p[0], p[1]);
        }
        OCSPResponse r = post(url, req);
        if (va != null && r.getStatus() == OCSPResponse.successful && !r.verify(va)) {
            throw new OCSPException("signature de la reponse OCSP incorrecte");
        }
        response = r;
    }

    /** The answer to the last sendRequest(), null before. */
    public OCSPResponse getOCSPResponse() {
        return response;
    }

    /** The answer for that certificate in the last response, null if none. */
    public SingleResponse getSingleResponse(X509Certificate subject) throws OCSPException {
        if (response == null || response.getStatus() != OCSPResponse.successful) {
            return null;
        }
        for (X509Certificate[] p : pairs) {
            if (p[0].equals(subject)) {
                return response.getBasicOCSPResponse().getResponse(CertID.of(p[0], p[1]));
            }
        }
        return null;
    }

    /**
     * Posts {@code request} to {@code url} and returns the answer as it is (its signature is the
     * caller's to check with {@code va}).
     */
    public static OCSPResponse sendRequest(String url, OCSPRequest request, X509Certificate va) throws OCSPException {
        return post(toURL(url), request);
    }

    private static URL toURL(String url) throws OCSPException {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new OCSPException("url du repondeur invalide: " + url, e);
        }
    }

    private static OCSPResponse post(URL url, OCSPRequest request) throws OCSPException {
        byte[] body = request.getEncoded();
        byte[] answer;
        try {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/ocsp-request");
            c.setRequestProperty("Accept", "application/ocsp-response");
            c.setFixedLengthStreamingMode(body.length);
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new OCSPException("le repondeur " + url + " repond HTTP " + code);
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            answer = buf.toByteArray();
        } catch (IOException e) {
            throw new OCSPException("echec de la connexion au repondeur " + url + ": " + e, e);
        }
        OCSPResponse resp = new OCSPResponse(answer);
        byte[] sent = request.getNonceExtnValue();
        if (sent != null && resp.getStatus() == OCSPResponse.successful) {
            byte[] got = resp.getBasicOCSPResponse().getNonceExtensionValue();
            if (got != null && !Arrays.equals(sent, got)) {
                throw new OCSPException("le nonce de la reponse OCSP ne correspond pas a celui de la requete");
            }
        }
        return resp;
    }
}
