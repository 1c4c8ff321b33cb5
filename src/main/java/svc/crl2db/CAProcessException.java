/*
 * Checked exception for the CA table processing. It carries an integer type code that defaults to
 * ERROR_CA_PROCESS; only the (message, type) constructor sets another code, as putCA does for an
 * existing CA.
 */
package svc.crl2db;

/**
 * excp pour le traitement quotidien des CA.
 */
public class CAProcessException extends Exception {

    public CAProcessException() {
        super ();
    }

    public CAProcessException(String message, int _type) {
        super(message);
        myType = _type;
    }

    public CAProcessException(String message) {
        super(message);
    }

    public CAProcessException(Throwable cause) {
        super(cause);
    }

    public CAProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getType() {
        return myType;
    }

    // les types possibles
    private int myType = ERROR_CA_PROCESS;
    public static final int ERROR_CA_PROCESS=0;
    public static final int ERROR_CA_ALREADY_EXIST=1;
    public static final int ERROR_CA_WRONG_FILE=2;
}
