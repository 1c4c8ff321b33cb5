/*
 * Keeps continuous load on an SVC responder: each thread runs an injector that calls
 * ClientSvc.sendAndParseXmlRequest in an endless loop and pauses after each successful call. main
 * reads name=value arguments, loads two requester certificates, and alternates them across the
 * threads. All threads share the URL, trust domain, validation policy and certification policy
 * OID. They add to a static request counter under the class lock, and main polls a static finished
 * counter against the thread count before printing totals.
 */
package svc.clients;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Injecteur de charge: chaque client envoie des requetes SVC en boucle.
 */
public class SVCInjector implements Runnable
{
    private X509Certificate _cert = null;
    private String _pv = null;
    private String _dc = null;
    private String _url = null;
    private String _oidpc = null;
    private int sleepTime = 100;

    /**
     * Static and shared by all injectors. Each ++ runs under the class lock because volatile alone
     * does not make it atomic; main reads nbtermine without locking.
     */
    public static volatile int nbtermine = 0;
    public static volatile int nbtotal = 0;

    /**
     * Constructeur.
     * 
     * @param url
     *            l'URL du répondeur
     * @param dc
     *            le domain de confiance
     * @param pv
     *            la politique de validation
     * @param cert
     *            le certificat du demandeur
     * @param v
     *            le délai entre deux requêtes
     * @param oidpc
     *            l'OID de la politique de certification pour la requete SVP
     */
    public SVCInjector(String url, String dc, String pv, X509Certificate cert, int v, String oidpc)
    {
        this._url = url;
        this._dc = dc;
        this._pv = pv;
        this._cert = cert;
        this._oidpc = oidpc;
        this.sleepTime = v;
    }

    /**
     * Envoie des requetes sans fin jusqu'à une erreur non rattrapée.
     */
    public void run()
    {
        try
        {
            // No statement in this loop ends it: any Exception from the send or the pause is
            // caught inside, and the next iteration begins.
            while (true)
            {
                try
                {                    
                    /*Envoi de la requete*/
                    ClientSvc.sendAndParseXmlRequest(_url, _cert, _dc, _pv, "010", _oidpc);
                    
                    synchronized (SVCInjector.class) { nbtotal++; }
                    // Inside the try after the counter, so a failed call neither counts nor
                    // pauses, and the next attempt follows at once.
                    Thread.sleep(sleepTime);
                }
                catch (Exception e)
                {
                    System.out.println("\nErreur connexion au serveur: " + e.getMessage());
                }

                // Tests the shared total, not a per-thread count. Any thread that reads 9, 19, 29
                // and so on here prints a dot, so several threads may print for the same value, or
                // none may.
                if (nbtotal % 10 == 9) System.out.print(".");
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        synchronized (SVCInjector.class) { nbtermine++; }
    }

    public static void main(String[] args)
    {
        // Only the number of arguments is checked. oidpc and nbms may be left out, which leaves
        // oidpc null and v at 1000.
        if (args.length < 6)
        {
            System.out.println("usage: nbt=[nbr de clients] " + "url=[url du répondeur] "
                    + "dc=[domaine confiance] " + "pv=[politique validation] " + "cert1=[cert test1] " + "cert2=[cert test2]");
            return;
        }

        int nbth = 10;
        int v = 1000;
        String url = "http://responder.example/demo/srvsvc";

        String cert1 = null;
        String cert2 = null;

        String dc = null;
        String pv = null;

        String oidpc = null;

        String stringNbMs = null;

        // Lecture des paramètres
        for (int i = 0; i < args.length; i++)
        {
            // Keys match case-insensitively while values keep their case; unknown keys are skipped
            // and a later duplicate wins.
            if (args[i].toLowerCase().startsWith("nbt="))
                nbth = Integer.parseInt(args[i].substring(4));
            else if (args[i].toLowerCase().startsWith("url="))
                url = args[i].substring(4);
            else if (args[i].toLowerCase().startsWith("dc="))
                dc = args[i].substring(3);
            else if (args[i].toLowerCase().startsWith("pv="))
                pv = args[i].substring(3);
            else if (args[i].toLowerCase().startsWith("cert1="))
                cert1 = args[i].substring(6);
            else if (args[i].toLowerCase().startsWith("cert2="))
                cert2 = args[i].substring(6);
            else if (args[i].toLowerCase().startsWith("oidpc="))
                oidpc = args[i].substring(6);
            else if (args[i].toLowerCase().startsWith("nbms="))
                stringNbMs = args[i].substring(5);
        }

        System.out.println("nbthreads=" + nbth);
        System.out.println("url      =" + url);
        System.out.println("dc      =" + dc);
        System.out.println("pv      =" + pv);
        System.out.println("nbms      =" + stringNbMs);

        Thread thread[] = new Thread[nbth];
        FileInputStream fis = null;

        try
        {
            // Both files are read through one stream variable. Each is closed at once, and the
            // finally block closes one left open if parsing throws.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");

            fis = new FileInputStream(cert1);
            X509Certificate cert1Cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();

            fis = new FileInputStream(cert2);
            X509Certificate cert2Cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();

            // Construction du scénario.

            if (stringNbMs != null) v = Integer.parseInt(stringNbMs);

            ThreadGroup g = new ThreadGroup("test");

            for (int j = 0; j < nbth; j++)
            {
                SVCInjector client = null;

                // Even indexes use cert1 and odd ones cert2: with the default nbth of 10, five
                // threads use each certificate.
                if (j % 2 == 0)
                {
                    client = new SVCInjector(url, dc, pv, cert1Cert, v, oidpc);
                }
                else
                {
                    client = new SVCInjector(url, dc, pv, cert2Cert, v, oidpc);
                }
                // All threads are built before any starts, so they begin close together in one
                // group.
                thread[j] = new Thread(g, client);
            }

            long t1 = System.currentTimeMillis();

            for (int k = 0; k < nbth; k++)
            {
                thread[k].start();
            }

            // Polls every v ms, the same value that paces each client's requests.
            while (nbtermine < nbth)
            {
                Thread.sleep(v);
            }

            long t2 = System.currentTimeMillis();

            long d = t2 - t1;

            System.out.println();
            System.out.println("OK, " + nbtotal + " requests en " + d + " millisecondes");
            // Integer average that includes each client's pauses: 50 requests in 6000 ms print 120
            // ms.
            if (nbtotal > 0) System.out.println("moyenne = " + d / nbtotal + " millisecondes");
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
        finally
        {
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }
    }
}
