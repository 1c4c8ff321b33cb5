package svc.common.tools;

import codec.asn1.ASN1ObjectIdentifier;

/**
 * Classe utilitaire divers
 */
public final class Misc {

    /**
     * constructeur privé - classe utilitaire
     */
    private Misc()
    {
        super();
    }


    /**
     * valide une valeur d'OID du type:<br>
     * 1.3 ou 1.3.6 ou 1.3.6.1<br>
     *
     * @param val la valeur a tester
     * @return boolean
     */
    public static boolean isValidOID(String val) {

        ASN1ObjectIdentifier code=null;
        try {
            // Any exception from parsing is treated as invalid input.
            code = new ASN1ObjectIdentifier("oid."+val);
        } catch (Exception ex) {}

        // An identifier whose text form is empty is also rejected.
        if (code==null || code.toString()==null || code.toString().length()==0)
            return false;
        return true;
    }
}
