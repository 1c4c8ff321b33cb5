package svc.common.snmp;

/**
 * Carries its own message field, built from the missing key.
 */
public class UnknownMIBpropertyException extends Exception {

    String message="une propriete du fichier MIB-properties est introuvable";


    /**
     * Default constructor.
     */
    public UnknownMIBpropertyException() {
    }

    /**
     * construction du message
     * @param msg
     */
    public UnknownMIBpropertyException(String msg) {
        // Gives the fixed text, then ": " and the key; the no-argument constructor keeps only the
        // fixed text.
        message=message+": "+msg;
    }

    /**
    *
    * getMessage()
    * <p>
    * @see java.lang.Throwable#getMessage()
    */
    public String getMessage(){
        // Overridden because the text lives in this field and is never passed to Exception.
        return message;
    }
}
