package svc.common.errors;

/*
 Classe générique d'erreur.

 Un erreur possède :  
 - un code           (un entier signé)
 - un message        (texte explicatif)
 - un type           ('T'echnique 'F'onctionnelle) 
 - un nom de module  (VERCER, VERCAC, VALREV, PILOTE, autre...)

 Note : les codes d'erreur ISO-12 sont positifs,
 les codes d'erreur techniques spécifiques à l'application sont négatifs

 */

public final class SVCError {
    private int code;
    private String message;
    private char type;
    private String module;


    /**
     * The module is left empty, so toString starts with " - ". Every constant in ErrorTypes is
     * built this way.
     */
    public SVCError(int code, String message, char type) {
        this.code = code;
        this.message = message;
        this.type = type;
        module = "";
    }


    public SVCError(int code, String message, char type, String module) {
        this.code = code;
        this.message = message;
        this.type = type;
        this.module = module;
    }


    public int getCode() {
        return code;
    }


    public String getMessage() {
        return message;
    }


    public char getType() {
        return type;
    }


    public String getModule() {
        return module;
    }


    /**
     * Only the type letter is tested, never the sign of the code.
     */
    public boolean isTechnical() {
        return (type == 'T');
    }


    @Override
    public String toString() {
        return module + " - " + type + " - " + code + " : " + message;
    }


    /**
     * Writes one error element with type and code attributes, then a newline. The module is not
     * included.
     */
    public StringBuffer toXml() {
        StringBuffer sb = new StringBuffer();

        sb.append("<error type=\"");
        sb.append(this.getType());
        sb.append("\" code=\"");
        sb.append(this.getCode());
        sb.append("\">");
        sb.append(this.getMessage());
        sb.append("</error>\n");

        return sb;

    }

}
