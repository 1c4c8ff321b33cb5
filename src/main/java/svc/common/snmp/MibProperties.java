package svc.common.snmp;

import java.io.File;
import java.io.IOException;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibValueSymbol;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

/**
 * Loads the MIB named by the "mibLocation" SNMP property once and serves its symbols by name to
 * the trap sender.
 */
public final class MibProperties
{
    private static MibProperties instance=null;
    private static Mib mib;

    private MibProperties()
    {
        String mibPath=Environment.getInstance().getSnmpProp("mibLocation");
        File mibFile = new File(mibPath);
        MibLoader loader = new MibLoader();
        try {
            // On either failure the error is only logged, so mib keeps its earlier value, which is
            // null on first construction.
            mib = loader.load(mibFile);
        } catch (IOException e) {
            Logger.getLogger("SNMP").error("impossible d'accès à la MIB "+mibPath, e);
        }catch (MibLoaderException e) {
            Logger.getLogger("SNMP").error("problème pour charger la MIB "+mibPath, e );
            e.getLog().printTo(System.out);
        }
    }


    /**
     * Synchronized so that concurrent first callers create one instance and load the MIB file only
     * once.
     */
    public synchronized static MibProperties getInstance()
    {
        if (instance == null)
            instance = new MibProperties();

        return instance;
    }


    /**
     * @return le symbole de la MIB correspondant a la cle
     * @throws UnknownMIBpropertyException si la cle est introuvable dans la MIB
     */
    public static MibValueSymbol getOID(String key) throws UnknownMIBpropertyException
    {
        // Called only to trigger the MIB load; the instance itself is not used here.
        if(instance == null)
            getInstance();

        // A name not present in the MIB, or no MIB loaded, becomes UnknownMIBpropertyException
        // instead of a null return.
        MibValueSymbol oid = mib == null ? null : (MibValueSymbol)mib.getSymbol(key);
        if(oid==null){
            throw new UnknownMIBpropertyException(key);
        }
        return oid;
    }
}
