/*
 * Measures SVC response time per client. main starts threads that each send a fixed number of
 * requests through ClientSvc.sendXmlRequest, pausing after each success, then print their own
 * average per request with the pauses removed. Threads alternate between two requester
 * certificates and share the trust domain, validation policy and certification policy OID given as
 * arguments. Static counters, updated under the class lock, hold the number of successful requests
 * and of finished threads; main polls the finished count, then prints the total and the elapsed
 * time.
 */
package svc.clients;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Test de charge: chaque client envoie un nombre fixe de requetes SVC.
 */
public class SVCTest implements Runnable
{
    private X509Certificate _cert = null;
    private String _pv = null;
    private String _dc = null;
    private String _oidpc = null;
    /**
     * Requests per client. At zero or below, run sends nothing, prints no timing and only marks
     * itself finished.
     */
    private int _n = 0;
    private int sleepTime = 100;

    public static volatile int nbtermine = 0;
    public static volatile int nbtotal = 0;

    public SVCTest(String dc, String pv, X509Certificate cert, int n, int v, String oidpc)
    {
        this._n = n;
        this._dc = dc;
        this._pv = pv;
        this._cert = cert;
        this._oidpc = oidpc;
        this.sleepTime = v;
    }

    public void run()
    {
        // Counts successes only, kept apart from _n so the subtraction below removes just the
        // pauses that took place.
        int nbok = 0;
        long t1 = System.currentTimeMillis();

        if (_n > 0)
        {
            for (int i = 0; i < _n; i++)
            {
                try
                {
                    /*Envoi de la requete*/
                    ClientSvc.sendXmlRequest(_cert, _dc, _pv, "010", _oidpc);
                    
                    synchronized (SVCTest.class) { nbtotal++; }
                    nbok++;
                    // Inside the try, so a failed request neither counts nor pauses.
                    Thread.sleep(sleepTime);
                }
                catch (Exception e)
                {
                    System.out.println("\nErreur connexion au serveur: " + e.getMessage());
                }

                // Counts attempts, failures included: 25 attempts print two dots.
                if (i % 10 == 9) System.out.print(".");
            }

            long t2 = System.currentTimeMillis();
            // Subtracts one pause per successful request, the only ones that pause. Example: 10
            // requests, 100 ms pause, 1500 ms elapsed gives (1500-1000)/10 = 50 ms.
            long d = (t2 - t1) - (sleepTime * nbok);
            System.out.println();
            // Divides by all attempts with integer division. For example, 10 attempts with 8
            // successes, a 100 ms pause and 1300 ms elapsed give d=500 and print 50.
            System.out.println("Nombre de ms par requete pour le client " + Thread.currentThread().getName() + ":" + (d / _n));
        }
        
        // Reached whether or not any request succeeded, and also when _n is 0, so main's wait loop
        // can end.
        synchronized (SVCTest.class) { nbtermine++; }
    }

    public static void main(String[] args)
    {
        // Only the number of arguments is checked; a missing oidpc stays null and a missing nbms
        // leaves v at 100.
        if (args.length < 6)
        {
            System.out.println("usage: nbv=[nbr de vérifications] " + "nbt=[nbr de clients] "
                    + "dc=[domaine de confiance] " + "pv=[politique de validation] " + "cert1=[cert test1] "
                    + "cert2=[cert test2]");
            return;
        }

        int nbth = 5;
        int nbv = 10;
        // v is the pause in ms set by nbms, and also main's polling interval. The request count is
        // nbv.
        int v = 100;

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
            // and a repeated key keeps its last value.
            if (args[i].toLowerCase().startsWith("nbv="))
                nbv = Integer.parseInt(args[i].substring(4));
            else if (args[i].toLowerCase().startsWith("nbt="))
                nbth = Integer.parseInt(args[i].substring(4));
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
        System.out.println("nbverifs =" + nbv);
        System.out.println("nbms      =" + stringNbMs);

        // Each runnable is kept at the same index as its thread. Threads are named thread_ plus
        // the index, so the per-client lines printed by run can be told apart.
        SVCTest clients[] = new SVCTest[nbth];
        Thread thread[] = new Thread[nbth];
        FileInputStream fis = null;

        try
        {
            // One stream variable reads both files; the finally block closes it if parsing throws
            // before the explicit close.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");

            fis = new FileInputStream(cert1);
            X509Certificate cert1Cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();

            fis = new FileInputStream(cert2);
            X509Certificate cert2Cert = (X509Certificate) cf.generateCertificate(fis);
            fis.close();


            if (stringNbMs != null) v = Integer.parseInt(stringNbMs);

            ThreadGroup g = new ThreadGroup("test");

            for (int f = 0; f < nbth; f++)
            {
                if (f % 2 == 0)
                {
                    clients[f] = new SVCTest(dc, pv, cert1Cert, nbv, v, oidpc);
                }
                else
                {
                    clients[f] = new SVCTest(dc, pv, cert2Cert, nbv, v, oidpc);
                }
                thread[f] = new Thread(g, clients[f], "thread_" + f);
            }

            long t1 = System.currentTimeMillis();

            for (int k = 0; k < nbth; k++)
            {
                thread[k].start();
            }

            // Polls every v ms, so d can exceed the last thread's finish by up to one interval.
            while (nbtermine < nbth)
            {
                Thread.sleep(v);
            }

            long t2 = System.currentTimeMillis();

            long d = t2 - t1;

            System.out.println();
            System.out.println("OK, " + nbtotal + " requests en " + d + " millisecondes.");
        }
        catch (Exception e)
        {
            System.out.println("Erreur: " + e.getMessage());
        }
        finally
        {
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }
    }
}
