/*
 * Load test in which each client sends a fixed number of SVC requests while cycling through
 * requester certificates loaded from every file of a directory. main parses arguments, reads the
 * directory into one array shared by all clients, gives each thread its own starting index, starts
 * the threads and polls a static finished counter. Each run sends _n requests through
 * ClientSvc.sendXmlRequest, moving its own cursor to the next certificate after each success and
 * wrapping at the end. It then prints its time per request with the pauses removed. A static total
 * of successes, updated under the class lock, is printed at the end.
 */
package svc.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Test de charge: chaque client envoie des requetes SVC en parcourant
 * circulairement une liste de certificats.
 */
public class SVCTestMultipleCertificates implements Runnable
{
    /**
     * One array shared by every client; each client only reads it, through its own cursor.
     */
    private X509Certificate[] _cert = null;
    private String _pv = null;
    private String _dc = null;
    private String _oidpc = null;
    /**
     * Starting position in the array, spread across clients by main.
     */
    private int indiceStart = 0;
    private int _n = 0;
    private int sleepTime = 100;

    public static volatile int nbtermine = 0;
    public static volatile int nbtotal = 0;

    public SVCTestMultipleCertificates(String dc,
                                       String pv,
                                       X509Certificate[] cert,
                                       int indice,
                                       int n,
                                       int v,
                                       String oidpc)
    {
        this._n = n;
        this._dc = dc;
        this._pv = pv;
        this._cert = cert;
        this._oidpc = oidpc;
        this.indiceStart = indice;
        this.sleepTime = v;
    }

    public void run()
    {
        int nbok = 0;
        long t1 = System.currentTimeMillis();

        // A local cursor, so clients share the array but never a position in it.
        int nextCertificateIndice = indiceStart;
        
        if (_n > 0)
        {
            for (int i = 0; i < _n; i++)
            {
                try
                {
                    /*Envoi de la requete*/
                    ClientSvc.sendXmlRequest(_cert[nextCertificateIndice], _dc, _pv, "010", _oidpc);
                    
                    synchronized (SVCTestMultipleCertificates.class) { nbtotal++; }
                    nbok++;
                    
                    // The cursor advances only after a successful send, so a failed request
                    // retries the same certificate. With 3 certificates and a start of 2,
                    // successive successes use 2, 0, 1, 2.
                    nextCertificateIndice++;
                    
                    if (nextCertificateIndice >= _cert.length)
                        nextCertificateIndice = 0;
                    
                    Thread.sleep(sleepTime);
                }
                catch (Exception e)
                {
                    System.out.println("\nErreur connexion au serveur: " + e.getMessage());
                }

                // Counts attempts, failures included, so 20 attempts print two dots.
                if (i % 10 == 9) System.out.print(".");
            }

            long t2 = System.currentTimeMillis();
            // Subtracts one pause per successful request, the only ones that pause. Example: 20
            // requests, 100 ms pause, 2600 ms elapsed gives (2600-2000)/20 = 30 ms.
            long d = (t2 - t1) - (sleepTime * nbok);
            System.out.println();
            // Integer division by all attempts, while the pause time removed counts only
            // successes.
            System.out.println("Nombre de ms par requete pour le client " + Thread.currentThread().getName() + ":" + (d / _n));
        }
        
        // Reached after any number of failures, and also when _n is 0, so main's wait loop can
        // end.
        synchronized (SVCTestMultipleCertificates.class) { nbtermine++; }
    }

    public static void main(String[] args)
    {
        // Only the number of arguments is checked; without repcert, path stays null and the
        // directory step below fails inside the try.
        if (args.length < 6)
        {
            System.out.println("usage: nbv=[nbr de vérifications] " + "nbt=[nbr de clients] "
                    + "dc=[domaine de confiance] " + "pv=[politique de validation] " + "repcert=[repertoire source des certificats] "
                    + "nbms=[delai entre 2 requetes]");
            return;
        }

        int nbth = 5;
        int nbv = 10;
        // v is the pause in ms set by nbms, and also main's polling interval. The request count is
        // nbv.
        int v = 100;

        //répertoire contenant les certificats à charger 
        String path = null;

        String dc = null;
        String pv = null;

        String oidpc = null;
        String stringNbMs = null;

        // Lecture des paramètres
        for (int i = 0; i < args.length; i++)
        {
            // Keys match case-insensitively while values keep their case; unknown keys are skipped
            // and a later duplicate wins.
            if (args[i].toLowerCase().startsWith("nbv="))
                nbv = Integer.parseInt(args[i].substring(4));
            else if (args[i].toLowerCase().startsWith("nbt="))
                nbth = Integer.parseInt(args[i].substring(4));
            else if (args[i].toLowerCase().startsWith("dc="))
                dc = args[i].substring(3);
            else if (args[i].toLowerCase().startsWith("pv="))
                pv = args[i].substring(3);
            else if (args[i].toLowerCase().startsWith("repcert="))
                path = args[i].substring(8);
            else if (args[i].toLowerCase().startsWith("nbms="))
                stringNbMs = args[i].substring(5);
            else if (args[i].toLowerCase().startsWith("oidpc="))
                oidpc = args[i].substring(6);            
        }

        System.out.println("nbthreads=" + nbth);
        System.out.println("nbverifs =" + nbv);
        System.out.println("nbms     =" + stringNbMs);

        SVCTestMultipleCertificates clients[] = new SVCTestMultipleCertificates[nbth];
        Thread thread[] = new Thread[nbth];
        FileInputStream fis = null;

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");

            System.out.print("\nChargement des certificats: ");
            File rep = new File(path);
            // Checked before reading, so a missing path or a plain file ends main with a message
            // before any thread exists.
            if(!rep.exists() || !rep.isDirectory())
            {
                throw new FileNotFoundException(path + " : mauvais répertoire.");
            }
            
            // Every entry is parsed as a certificate, so a subdirectory or a non-certificate file
            // throws and stops main before threads are created. listFiles gives no fixed order, so
            // index assignment can differ between runs.
            File[] listeFichiers = rep.listFiles();
            X509Certificate cert[] = new X509Certificate[listeFichiers.length];
            
            for (int i = 0; i < listeFichiers.length; i++)
            {
                // Reuses one stream variable; the finally block closes the current file if parsing
                // throws midway.
                fis = new FileInputStream(listeFichiers[i]);
                cert[i] = (X509Certificate) cf.generateCertificate(fis);
                fis.close();
            }

            System.out.println(cert.length + " OK.");


            if (stringNbMs != null) v = Integer.parseInt(stringNbMs);

            ThreadGroup g = new ThreadGroup("test");

            // Multiplying before dividing spreads the starts: 12 certificates and 4 threads give
            // 0, 3, 6 and 9. With more threads than certificates some starts repeat: 2
            // certificates and 3 threads give 0, 0 and 1.
            for (int f = 0; f < nbth; f++)
            {
                // chaque client commence à un indice différent de la liste
                clients[f] = new SVCTestMultipleCertificates(dc, pv, cert, f*cert.length/nbth, nbv, v, oidpc);
                // Named thread_ plus the index so each client's printed timing can be matched to
                // its thread.
                thread[f] = new Thread(g, clients[f], "thread_" + f);
            }

            long t1 = System.currentTimeMillis();

            for (int k = 0; k < nbth; k++)
                thread[k].start();

            // Polls every v ms, so the elapsed time printed below can overshoot the last finish by
            // up to one interval.
            while (nbtermine < nbth)
                Thread.sleep(v);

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
