/*
 * Measures an OCSP responder's throughput with several threads, each sending a fixed number of
 * requests and pausing between them. main reads name=value arguments, loads two subject
 * certificates and one issuer certificate, and gives each thread one subject/issuer pair. Each
 * thread's run builds its own OCSPApi, registers its pairs, then calls sendRequest repeatedly. Two
 * static counters, requests sent and threads finished, are shared by all threads; main polls the
 * second one and then prints the total time and the average per request.
 */
package svc.clients;

import codec.ocsp.OCSPApi;
import codec.ocsp.OCSPException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Classe de test pour l'OCSP repondeur.
 *
 */
public class OCSPTest implements Runnable
{
	private String _url = null;
    private X509Certificate _vaCert = null;
    /**
     * Parallel to _issuerCerts: entry i of each list forms one pair, and addRequest appends to
     * both so the lengths stay equal.
     */
    private Vector _subjectCerts = new Vector();
    private Vector _issuerCerts = new Vector();
    private int _n = 0;
    private int sleepTime = 100;
        
    /**
     * Shared by every instance; threads increment them under the class lock because ++ on a
     * volatile is not atomic, while main only reads them.
     */
    public static volatile int nbtermine = 0;
    public static volatile int nbtotal   = 0;
    
    public OCSPTest(String url, X509Certificate vaCert, int n, int v) throws OCSPException
    {
        _n = n;
        _url = url;
        _vaCert = vaCert;
        this.sleepTime = v;
    }

    public void addRequest(X509Certificate subjectCert, X509Certificate issuerCert)
    {
        _subjectCerts.add(subjectCert);
        _issuerCerts.add(issuerCert);
    }
    
    public void run()
    {
        try 
        {
            // One instance per thread, so no OCSPApi is shared. If building it throws, no request
            // is sent, but the thread is still counted as finished below.
            OCSPApi ocspApi = new OCSPApi(_url, _vaCert);
            
            for (int i = 0; i < _subjectCerts.size(); i++)
            {
                ocspApi.addRequest((X509Certificate)_subjectCerts.get(i), (X509Certificate)_issuerCerts.get(i));
            }
    
            if (_n > 0)
            {
                for (int i = 0; i < _n; i++)
                {
                    try
                    {
                        ocspApi.sendRequest();
                        synchronized (OCSPTest.class) { nbtotal++; }
                        // The pause follows the counter inside the try, so a failed send neither
                        // counts nor waits.
                        Thread.sleep(sleepTime);
                    }
                    catch (Exception e)
                    {
                        System.out.println("\nErreur connexion au serveur");
                    }
                    // Counts attempts, failures included: with _n=25, dots appear after attempts
                    // 10 and 20.
                    if (i%10 == 9) System.out.print(".");
                }
    
            }
        }
        catch (OCSPException e)
        {
            System.out.println("\nErreur creation OCSP request");
        }
       	// Reached after the loop and also after the OCSPException catch, so main's wait loop still
       	// sees the thread finish when the API could not be built.
       	synchronized (OCSPTest.class) { nbtermine++; }
    }

    public static void main(String[] args)
    {
    	if (args.length < 6)
        {
            System.out.println("usage: nbv=[nbr de vérifications] " +
            					"nbt=[nbr de clients] " +
                               	"url=[url de répondeur] " +
                               	"ca=[cert AC] " +
                               	"cert1=[cert test1] " +
                               	"cert2=[cert test2]");
            return;
        }
        
        int nbth = 5;
        int nbv = 10;
        int v = 100;
        String url = "http://203.0.113.40/demo/srvocsp";
        
        String nomCaCert = null;
        String cert1 = null;
        String cert2 = null;
        
        String stringNbMs = null;
                
        //Lecture des paramètres
        for (int i = 0; i < args.length; i++)
        {
            // Keys match case-insensitively, but values keep their case; unknown keys are ignored
            // and a repeated key keeps its last value.
            if (args[i].toLowerCase().startsWith("nbv="))
                nbv = Integer.parseInt(args[i].substring(4));
            else if (args[i].toLowerCase().startsWith("nbt="))
                nbth = Integer.parseInt(args[i].substring(4));
            else if (args[i].toLowerCase().startsWith("url="))
                url = args[i].substring(4);
            else if (args[i].toLowerCase().startsWith("ca="))
                nomCaCert = args[i].substring(3);
            else if (args[i].toLowerCase().startsWith("cert1="))
                cert1 = args[i].substring(6);
            else if (args[i].toLowerCase().startsWith("cert2="))
                cert2 = args[i].substring(6);
            else if (args[i].toLowerCase().startsWith("nbms="))
            	stringNbMs = args[i].substring(5);
        }
    
        System.out.println("nbthreads="+nbth);
        System.out.println("nbverifs ="+nbv);
        System.out.println("url      ="+url);
        System.out.println("nbms      ="+stringNbMs);
        
        Thread thread[] = new Thread[nbth];
        FileInputStream fis = null;
        
        try
        {
	        // One factory parses all three files. Each stream is closed right after parsing, and
	        // the finally block closes one left open if parsing throws.
	        CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
	
	        fis = new FileInputStream(cert1);
	        X509Certificate cert1Cert = (X509Certificate) cf.generateCertificate(fis);
	        fis.close();
	        
	        fis = new FileInputStream(cert2);
	        X509Certificate cert2Cert = (X509Certificate) cf.generateCertificate(fis);
	        fis.close();
	        
	        fis = new FileInputStream(nomCaCert);
	        X509Certificate caCert = (X509Certificate) cf.generateCertificate(fis);
	        fis.close();
	
	        // Aucun certificat de répondeur n'est fourni à l'API OCSP.
	        X509Certificate vaCert = null;
	
	        //Construction du scénario.
	        
	        OCSPTest client = null;
	        
	        // The same v sets both the threads' pause and main's polling interval.
	        if (stringNbMs != null)
	        	v = Integer.parseInt(stringNbMs);
	        
	        ThreadGroup g = new ThreadGroup("test");
	        
	        for (int j = 0; j < nbth; j++)
	        {
		        // Even-index threads query cert1 and odd ones cert2, all with caCert as issuer.
		        // With nbth=5, three use cert1 and two use cert2.
		        if (j%2 == 0)
		        {
		        	client = new OCSPTest(url, vaCert, nbv, v);
		        	client.addRequest(cert1Cert, caCert);
		        	thread[j] = new Thread(g, client);
		        }
		        else
		        {
		        	client = new OCSPTest(url, vaCert, nbv, v);
		        	client.addRequest(cert2Cert, caCert);
		        	thread[j] = new Thread(g, client);
		        }
	        }
	        
	        long t1 = System.currentTimeMillis();
	
	        for (int k = 0; k < nbth; k++)
	        {
	            thread[k].start();
	        }
	
	        // Polls every v ms rather than joining the threads, so d can exceed the real finish
	        // time by up to one interval.
	        while (nbtermine < nbth)
	        {
	            Thread.sleep(v);
	        }
	
	        long t2 = System.currentTimeMillis();
	        
	        long d = t2 - t1;
	
	        System.out.println();
	        System.out.println("OK, "+nbtotal+" requests en "+d+" millisecondes");
	        // This integer average includes the pauses: for example, 5 threads of 10 requests give
	        // nbtotal 50, and with d at 6000 it prints 120 ms. The guard skips division when every
	        // send failed.
	        if (nbtotal > 0)
	        	System.out.println("moyenne = "+d/nbtotal+" millisecondes");
        }
        catch(Exception e)
        {
            System.out.println("Erreur: "+e.getMessage());
        }
        finally
        {
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }
    }
}
