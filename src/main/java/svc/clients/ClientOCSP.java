/*
 * Checks certificate revocation status over OCSP against a responder URL and prints each answer
 * field by field. The instance holds the responder URL, an optional verification certificate, and
 * the certificate to check with its issuer. sendRequest and sendRequestWithRequestorName build a
 * request with a fresh random nonce for that one certificate, time the exchange, print the first
 * single response and return its status code. sendRequest2certs puts a second certificate pair
 * into the same request and looks up each answer by certificate. main turns key=value arguments
 * into loaded certificates and chooses which of these methods to run.
 */
package svc.clients;

import codec.asn1.ASN1ObjectIdentifier;
import codec.ocsp.CertID;
import codec.ocsp.NonceExtension;
import codec.ocsp.OCSPApi;
import codec.ocsp.OCSPException;
import codec.ocsp.OCSPRequest;
import codec.ocsp.OCSPResponse;
import codec.ocsp.SingleResponse;
import codec.x509.GeneralName;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

public class ClientOCSP {

  /**
   * _url is the responder address used by every request method. _vaCert, when non-null, is handed
   * to the library send call and used to check the response signature. _Cert and _caCert are the
   * certificate to check and its issuer, fixed at construction.
   */
  private String _url = null;
  private X509Certificate _vaCert = null;
  private X509Certificate _caCert = null;
  private X509Certificate _Cert = null;

  /**
   * Stores the references as given, without any checks; a null vaCert only makes the
   * single-certificate methods skip the signature check.
   */
  public ClientOCSP(String url, X509Certificate vaCert, X509Certificate caCert, X509Certificate Cert) {
    _url = url;
    _vaCert = vaCert;
    _caCert = caCert;
    _Cert = Cert;
  }


  /**
   * Returns the certificate status of the first single response (0, 1 or 2, as labelled by
   * giveLabelCertStatus). It returns -1 when that response is null, or when any exception is
   * thrown before ret is assigned, because the catch only prints the message and falls through to
   * return ret.
   */
  public int sendRequest() {
    int ret = -1;
    try {
      long millisDB = System.currentTimeMillis();

      // A new 16-byte random nonce goes on every request so each reply can be tied to its own
      // request. The clock was read before this step, so the printed delay covers building,
      // sending and receiving.
      OCSPRequest request = new OCSPRequest();
      NonceExtension nonceExtension = new NonceExtension();
      byte[] nonce = new byte[16];
      new SecureRandom().nextBytes(nonce);
      nonceExtension.setValue(nonce);
      request.setNonce(nonceExtension);
      request.addRequest(_Cert, _caCert);
      OCSPResponse oresp = OCSPApi.sendRequest(_url, request, _vaCert);

      // The end time is taken right after the send call, so printing and signature checking are
      // not counted in this delay.
      long millisDE = System.currentTimeMillis();
      long delai = millisDE - millisDB;
      System.out.println("temps total envoi et réception de la réponse  " + delai + " millisecondes");

      System.out.println("OcspResponseStatus=" + giveLabelOcspResponse(oresp.getStatus()));
      // Only index 0 is read because the request carries a single certificate.
      SingleResponse resp = oresp.getBasicOCSPResponse().getResponse(0);
      if (resp == null) {
        System.out.println("CertStatus=");
      } else {
        // ret is set before the details are printed, so a later failure still returns this status;
        // for example, 1 is returned even if reading the serial number throws.
        ret = resp.getCertStatus().getStatus();
        System.out.println("CertStatus=" + giveLabelCertStatus(ret));
        CertID cid = resp.getID();
        System.out.println("serialnumber  =" + cid.getSubjectSerialNumber());
        Date date = resp.getThisUpdate();
        if (date != null) {
          System.out.println("this  =" + date.toString());
        }
        date = resp.getNextUpdate();
        if (date != null) {
          System.out.println("next  =" + date.toString());
        }
        // 1 = certificat revoque
        if (resp.getCertStatus().getStatus() == 1) {
          System.out.println("revocationTime=" + resp.getCertStatus().getRevocationTime());
          System.out.println("revocationReason=" + resp.getCertStatus().getRevocationReason());
          System.out.println("revocationReason=" + resp.getCertStatus().getRevocationReasonString());
        }
        // The signature is checked only when a verification certificate was supplied, and the
        // result is printed without changing the returned status.
        if (_vaCert != null) {
          if (oresp.verify(_vaCert)) {
            System.out.println("OcspResponse: signature ok");
          } else {
            System.out.println("OcspResponse: signature incorrecte");
          }
        }
      }

    } catch (Exception e) {
      System.out.println("Erreur envoi de requête: " + e.getMessage());
    }
    return ret;
  }


  public int sendRequestWithRequestorName(String requestorname) {
    int ret = -1;
    try {
      // chrono de la requete.
      long millisDB = System.currentTimeMillis();

      OCSPRequest request = new OCSPRequest();
      NonceExtension nonceExtension = new NonceExtension();
      byte[] nonce = new byte[16];
      new SecureRandom().nextBytes(nonce);
      nonceExtension.setValue(nonce);
      request.setNonce(nonceExtension);

      // init requestor name...
      ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(requestorname);
      GeneralName generalname = new GeneralName();
      generalname.setRegisteredID(oid);
      request.setRequestorName(generalname);
      request.addRequest(_Cert, _caCert);
      OCSPResponse oresp = OCSPApi.sendRequest(_url, request, _vaCert);

      long millisDE = System.currentTimeMillis();
      long delai = millisDE - millisDB;
      System.out.println("temps total envoi et réception de la réponse  " + delai + " millisecondes");

      // Here the single response is fetched before the response status is printed, so an exception
      // from this call skips the status line as well.
      SingleResponse resp = oresp.getBasicOCSPResponse().getResponse(0);
      System.out.println("OcspResponseStatus=" + giveLabelOcspResponse(oresp.getStatus()));
      if (resp == null) {
        System.out.println("CertStatus=");
      } else {
        ret = resp.getCertStatus().getStatus();
        System.out.println("CertStatus =" + giveLabelCertStatus(ret));
        CertID cid = resp.getID();
        System.out.println("serialnumber  =" + cid.getSubjectSerialNumber());
        Date date = resp.getThisUpdate();
        if (date != null) {
          System.out.println("this  =" + date.toString());
        }
        date = resp.getNextUpdate();
        if (date != null) {
          System.out.println("next  =" + date.toString());
        }
        if (resp.getCertStatus().getStatus() == 1) {
          System.out.println("revocationTime=" + resp.getCertStatus().getRevocationTime());
          System.out.println("revocationReason=" + resp.getCertStatus().getRevocationReason());
          System.out.println("revocationReason=" + resp.getCertStatus().getRevocationReasonString());
        }
        if (_vaCert != null) {
          if (oresp.verify(_vaCert)) {
            System.out.println("OcspResponse: signature ok");
          } else {
            System.out.println("OcspResponse: signature incorrecte");
          }
        }
      }


    } catch (Exception e) {
      System.out.println("Erreur envoi de requête: " + e.getMessage());
    }
    return ret;
  }


  /**
   * Sends one request that carries both certificate pairs through an OCSPApi instance built from
   * _url and _vaCert. It then finds each answer by its certificate rather than by position.
   * Nothing is returned, and only OCSPException is caught here.
   */
  public void sendRequest2certs(X509Certificate Cert2, X509Certificate caCert2) {
    try {
      OCSPApi api = new OCSPApi(_url, _vaCert);
      api.addRequest(_Cert, _caCert);
      // rajoute sur la même requete l'autre certificat
      api.addRequest(Cert2, caCert2);
      api.sendRequest();

      OCSPResponse oresp = api.getOCSPResponse();
      System.out.println("OcspResponseStatus=" + giveLabelOcspResponse(oresp.getStatus()));

      // Per-certificate details are printed only for a successful response; any other status is
      // printed as its bare number in the else branch.
      if (oresp.getStatus() == OCSPResponse.successful) {
        SingleResponse resp = api.getSingleResponse(_Cert);
        if (resp != null) {
          System.out.println("CertStatus=" + giveLabelCertStatus(resp.getCertStatus().getStatus()));
          Date date;

          date = resp.getThisUpdate();
          if (date != null) {
            System.out.println("this  =" + date.toString());
          }
          date = resp.getNextUpdate();
          if (date != null) {
            System.out.println("next  =" + date.toString());
          }
          if (resp.getCertStatus().getStatus() == 1) {
            System.out.println("revocationTime=" + resp.getCertStatus().getRevocationTime());
            System.out.println("revocationReason=" + resp.getCertStatus().getRevocationReason());
            System.out.println("revocationReason=" + resp.getCertStatus().getRevocationReasonString());
          }
        }

        // A null lookup for either certificate silently skips that certificate's block.
        SingleResponse resp2 = api.getSingleResponse(Cert2);
        if (resp2 != null) {
          System.out.println("CertStatus=" + giveLabelCertStatus(resp2.getCertStatus().getStatus()));
          Date date;
          date = resp2.getThisUpdate();
          if (date != null) {
            System.out.println("this  =" + date.toString());
          }
          date = resp2.getNextUpdate();
          if (date != null) {
            System.out.println("next  =" + date.toString());
          }
          if (resp2.getCertStatus().getStatus() == 1) {
            System.out.println("revocationTime=" + resp2.getCertStatus().getRevocationTime());
            System.out.println("revocationReason=" + resp2.getCertStatus().getRevocationReason());
            System.out.println("revocationReason=" + resp2.getCertStatus().getRevocationReasonString());
          }
        }
      } else {
        System.out.println("Code retour: " + oresp.getStatus());
      }

    } catch (OCSPException e) {
      System.out.println("Erreur envoi de requete: " + e.getMessage());
    }
  }


  /**
   * Parses arguments, loads the certificates from files, runs one single-certificate request, then
   * optionally a two-certificate request. Every exception is reported as a single printed line.
   */
  public static void main(String[] args) {

    // This default address is used when no url= argument is given.
    String url = "http://203.0.113.10:8080/srv/srvocsp";
    String certvafile = null;
    String casource = null;
    String certfile = null;
    String casource2 = null;
    String certfile2 = null;
    String requestorname = null;

    // Only the argument count is checked here, so three arguments of any kind pass; a missing
    // cert= or ca= later surfaces as an exception caught at the end.
    if (args.length < 3) {
      System.out.println("Usage:\nurl=[url du repondeur] ca=[fichier du certificat AC] cert=[fichier du certificat utilisateur] ");
      System.out.println("requestorname=[oid du domaine de confiance] certva=[certificat pour verifier la signature serveur]\n\n");
      System.out.println("requestorname et certva sont optionnels.");
      System.out.println("Pour faire de l'OCSP etendue requestorname doit etre renseigné ou le parametre ?dc=... doit etre present dans l'url du repondeur");
      System.out.println("Si on donne certva alors la reponse doit etre obligatoirement signée: la politique de validation par defaut du domaine de confiance doit signer la réponse");
      return;
    }

    // Parse les paramètres d'entrée
    for (int i = 0; i < args.length; i++) {
      // Keys are matched by prefix without regard to case, while values keep their case. The
      // prefixes do not overlap ("cert2=x" does not start with "cert="), so the order of tests
      // does not matter. Unknown arguments are ignored, and for a repeated key the last one wins.
      if (args[i].toLowerCase().startsWith("url=")) {
        url = args[i].substring(4);
      } else if (args[i].toLowerCase().startsWith("ca=")) {
        // certificat de l'autorité emettrice
        casource = args[i].substring(3);
      } else if (args[i].toLowerCase().startsWith("cert=")) {
        // certificat à verifier
        certfile = args[i].substring(5);
      } else if (args[i].toLowerCase().startsWith("ca2=")) {
        // certificat de l'autorité emettrice
        casource2 = args[i].substring(4);
      } else if (args[i].toLowerCase().startsWith("cert2=")) {
        // certificat à verifier
        certfile2 = args[i].substring(6);
      } else if (args[i].toLowerCase().startsWith("requestorname=")) {
        requestorname = args[i].substring(14);
        // An empty value such as "requestorname=" counts as absent, so the plain request is sent.
        if (requestorname.equals("")) {
          requestorname = null;
        }
      } else if (args[i].toLowerCase().startsWith("certva=")) {
        certvafile = args[i].substring(7);
        // An empty "certva=" also counts as absent, leaving the response signature unchecked.
        if (certvafile.equals("")) {
          certvafile = null;
        }
      }
    }
    // The one stream variable is reused and closed after each file; the finally block closes
    // whichever stream an exception left open.
    FileInputStream in = null;
    try {
      // charge les certificats
      CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
      in = new FileInputStream(certfile);
      X509Certificate Cert = (X509Certificate) cf.generateCertificate(in);
      in.close();
      in = new FileInputStream(casource);
      X509Certificate caCert = (X509Certificate) cf.generateCertificate(in);
      in.close();

      // The second pair is optional, and both parts must be present for the two-certificate
      // request below.
      X509Certificate caCert2 = null;
      if (casource2 != null) {
        in = new FileInputStream(casource2);
        caCert2 = (X509Certificate) cf.generateCertificate(in);
        in.close();
      }
      X509Certificate Cert2 = null;
      if (certfile2 != null) {
        in = new FileInputStream(certfile2);
        Cert2 = (X509Certificate) cf.generateCertificate(in);
        in.close();
      }

      X509Certificate certVa = null;
      if (certvafile != null) {
        in = new FileInputStream(certvafile);
        certVa = (X509Certificate) cf.generateCertificate(in);
        in.close();
      }

      ClientOCSP cli = new ClientOCSP(url, certVa, caCert, Cert);

      // chrono en ms du temps global de la methode d'oscp
      long millisDB = System.currentTimeMillis();

      // A requestor name picks the method to call; the returned status is ignored here.
      if (requestorname != null) {
        System.out.println("Envoi de requete pour 1 certificat avec requestorname");
        cli.sendRequestWithRequestorName(requestorname);
      } else {
        System.out.println("Envoi de requete pour 1 certificat");
        cli.sendRequest();
      }

      // This delay also includes printing and signature checking, so it is never shorter than the
      // one printed inside the method.
      long millisDE = System.currentTimeMillis();
      long delai = millisDE - millisDB;
      System.out.println("temps total traitement la réponse " + delai + " millisecondes");


      if (Cert2 != null && caCert2 != null) {
        System.out.println("Envoi de requete pour 2 certificats");
        cli.sendRequest2certs(Cert2, caCert2);
      }

    } catch (Exception e) {
      System.out.println("Erreur: " + e.getMessage());
    } finally {
      try { if (in != null) in.close(); } catch (IOException e) { }
    }
  }

  /**
   * Maps 0, 1 and 2 to a "code-NAME" label and returns any other value as digits only; for
   * example, 1 gives "1-REVOKED" and 7 gives "7".
   */
  private String giveLabelCertStatus(int status) {
    String statuslabel = null;
    switch (status) {
      case 0:
        statuslabel = status + "-GOOD";
        break;
      case 1:
        statuslabel = status + "-REVOKED";
        break;
      case 2:
        statuslabel = status + "-UNKNOWN";
        break;
      default:
        statuslabel = String.valueOf(status);
    }
    return statuslabel;
  }

  /**
   * Maps OCSP response status codes 0 to 6 to a "code-NAME" label and returns any other value as
   * digits only; for example, 3 gives "3-TRYLATER".
   */
  private String giveLabelOcspResponse(int status) {
    String statuslabel = null;
    switch (status) {
      case 0:
        statuslabel = status + "-SUCCESSFULL";
        break;
      case 1:
        statuslabel = status + "-MALFORMEDREQUEST";
        break;
      case 2:
        statuslabel = status + "-INTERNALERROR";
        break;
      case 3:
        statuslabel = status + "-TRYLATER";
        break;
      case 4:
        statuslabel = status + "-NOTUSED";
        break;
      case 5:
        statuslabel = status + "-SIGREQUIRED";
        break;
      case 6:
        statuslabel = status + "-UNAUTHORIZED";
        break;
      default:
        statuslabel = String.valueOf(status);
    }
    return statuslabel;
  }
}
