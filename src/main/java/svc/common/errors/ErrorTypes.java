/*
 * Defines the catalogue of error descriptors as immutable SVCError constants, grouped by hundreds
 * per module (PILOTE 1xx, VERCER 2xx, VALREV 3xx, VERCAC 4xx), plus three plain HTTP message
 * strings. Every literal code follows one sign rule: positive codes are typed 'F' (functional) and
 * negative codes are typed 'T' (technical), and SVCError.isTechnical reads that type back. Every
 * constant is built with the three-argument constructor, so its module is the empty string and its
 * toString output begins with " - ".
 */
package svc.common.errors;

import BV.validation.RETURN_CODE;

/*
 Types d'erreur gérés
 */

public final class ErrorTypes {
    /**
     * Private, so the class serves only as a holder of static constants and is never instantiated.
     */
    private ErrorTypes() {
    }


    //
    // Erreurs de PILOTE :
    //
    public static final SVCError PILOTE_UNKNOWN_PV = new SVCError(101, "Politique de validation ou domaine de confiance inconnus ou non associ\u00e9s, " +
            "ou aucune version active de cette politique de validation", 'F');

    /**
     * Functional PILOTE errors cover an unknown or misconfigured validation policy and an
     * unsupported request version, and all of them use positive codes in the 100 range.
     */
    public static final SVCError PILOTE_INVALID_PV = new SVCError(102, "Politique de validation non correctement param\u00e9tr\u00e9e", 'F');

    public static final SVCError PILOTE_NOT_SUPPORTED_XML_REQUEST_VERSION = new SVCError(103, "Version de la requ\u00eate XML non support\u00e9e", 'F');

    /**
     * Technical PILOTE failures use the mirrored negative range, -101 to -104, with type 'T', so
     * isTechnical returns true for them.
     */
    public static final SVCError PILOTE_UNABLE_TO_PARSE_REQUEST = new SVCError(-101, "Analyse de la requ\u00eate xml impossible", 'T');

    public static final SVCError PILOTE_UNABLE_TO_PARSE_CERT = new SVCError(-102, "Analyse du certificat impossible", 'T');

    public static final SVCError PILOTE_INCOMPLETE_XML_REQUEST = new SVCError(-103, "Requ\u00eate xml incompl\u00e8te", 'T');

    public static final SVCError PILOTE_SQL_EXCEPTION = new SVCError(-104, "Base de donn\u00e9es indisponible", 'T');


    //
    // Erreurs de VALREV
    //
    public static final SVCError VALREV_REVOQUED = new SVCError(301, "Le certificat est r\u00e9voqu\u00e9", 'F');

    // Erreurs techniques du module OCSP
    public static final SVCError VALREV_INTERNAL_ERROR = new SVCError(-301, "Erreur interne du serveur VALREV (OCSP internalError)", 'T');
    /**
     * Both OCSP server-side failures are technical with codes -301 and -302, which keeps them
     * apart from the certificate status results 301 to 303.
     */
    public static final SVCError VALREV_TRY_LATER = new SVCError(-302, "Erreur interne du serveur VALREV (OCSP trylater)", 'T');

    // Erreurs de validité du certificat
    public static final SVCError VALREV_NOTYETVALID = new SVCError(302, "Le certificat n'est pas encore valide", 'F');
    /**
     * Carries the same meaning as VERCER_CERT_EXPIRED but a different code (303 here, 208 there),
     * so only the code shows which module detected the expiry.
     */
    public static final SVCError VALREV_EXPIRED = new SVCError(303, "Le certificat est p\u00e9rim\u00e9", 'F');

    //
    //   Erreurs de conformité du certificat générées par VERCER
    //


    public static final SVCError VERCER_NO_VERSION = new SVCError(201, "Champ version absent", 'F');
    public static final SVCError VERCER_INCORRECT_VERSION = new SVCError(202, "La version est incorrecte", 'F');
    public static final SVCError VERCER_NO_SERIAL_NUMBER = new SVCError(203, "Champ num\u00e9ro de s\u00e9rie absent", 'F');
    public static final SVCError VERCER_NO_SIGNATURE_ALGO = new SVCError(204, "Champ algorithme de signature absent", 'F');
    public static final SVCError VERCER_NO_ISSUER = new SVCError(205, "Champ \u00e9metteur absent", 'F');
    public static final SVCError VERCER_NO_SUBJECT_PUBKEY_INFO = new SVCError(206, "Champ clef publique absent", 'F');
    public static final SVCError VERCER_NO_SUBJECT = new SVCError(207, "Champ sujet absent", 'F');
    public static final SVCError VERCER_CERT_EXPIRED = new SVCError(208, "Certificat p\u00e9rim\u00e9", 'F');
    public static final SVCError VERCER_CERT_NOT_YET_VALID = new SVCError(209, "Certificat pas encore valide", 'F');
    public static final SVCError VERCER_NO_SIGNATURE = new SVCError(210, "Champ signature absent", 'F');
    public static final SVCError VERCER_SIGNATURE_INCORRECT = new SVCError(211, "Signature incorrecte", 'F');

    /**
     * Codes 212 to 216 cover the extended key usage checks and the private key usage period
     * checks.
     */
    public static final SVCError VERCER_NO_EXTENDEDKEYUSAGE = new SVCError(212, "Champ d'extension de clef absent", 'F');
    public static final SVCError VERCER_EXTENDEDKEYUSAGE_NOT_CONFORM = new SVCError(213, "Utilisation de clef incorrecte", 'F');
    public static final SVCError VERCER_MISSING_PRIVATEKEYUSAGE_PERIOD = new SVCError(214, "Absence d'une date privatekeyusageperiod", 'F');
    public static final SVCError VERCER_PRIVATEKEYUSAGE_PERIOD_EXPIRED = new SVCError(215, "La cl\u00e9 priv\u00e9e est p\u00e9rim\u00e9e", 'F');
    public static final SVCError VERCER_PRIVATEKEYUSAGE_PERIOD_NOTYETVALID = new SVCError(216, "La cl\u00e9 priv\u00e9e n est pas encore valide", 'F');


    public static final SVCError VERCER_NO_CA = new SVCError(217, "Champ ca absent", 'F');
    public static final SVCError VERCER_CA_NOT_CONFORM = new SVCError(218, "Champ ca incorrect", 'F');
    public static final SVCError VERCER_NO_PATHLENCONSTRAINT = new SVCError(219, "Champ pathlenconstraint absent", 'F');
    public static final SVCError VERCER_UNATTENDED_PATHLENCONSTRAINT = new SVCError(220, "Champ pathlenconstraint incorrect", 'F');
    public static final SVCError VERCER_INVALID_PRIVATEKEYUSAGE_PERIOD = new SVCError(221, "Champ privatekeyusageperiod invalide", 'F');
    public static final SVCError VERCER_NO_VALIDITY = new SVCError(222, "Champ date absent", 'F');
    /**
     * Has the same message text as VERCAC_UNKNOWN_AC, so callers that must tell the two apart have
     * to compare codes: 223 here and 406 there.
     */
    public static final SVCError VERCER_UNKNOWN_AC = new SVCError(223, "AC inconnue", 'F');
    /**
     * Its code is not a literal: it comes from RETURN_CODE.CATEGORY_NOT_HANDLED.getValue() when
     * the class is initialised, so it always follows that value.
     */
    public static final SVCError VERCER_UNKNOW_CATEGORY = new SVCError(RETURN_CODE.CATEGORY_NOT_HANDLED.getValue(), "Categorie non prise en charge", 'F');
    public static final SVCError VERCER_UNAUTHORIZED_PC = new SVCError(225, "PC absente ou non autorisee", 'F');
    public static final SVCError VERCER_NO_OID_FOR_EE = new SVCError(226, "OID de pc externe interdit pour les EE", 'F');

    /**
     * Technical VERCER failures start at -201 and mirror the functional 2xx range.
     */
    public static final SVCError VERCER_NO_SUCH_PROVIDER_EXCEPTION = new SVCError(-201, "Verification de signature impossible : absence de Provider", 'T');

    // Erreur technique du module OCSP
    public static final SVCError VERCER_INTERNAL_ERROR = new SVCError(-202, "Erreur interne du serveur VERCER (OCSP internalError)", 'T');

    //
    //   Erreurs de conformité du chemin de certification générées par VERCAC
    //

    public static final SVCError VERCAC_NO_PATH = new SVCError(401, "Pas de chemin de certification", 'F');
    /**
     * VERCAC codes 401 to 406 describe faults in the certification path rather than in the end
     * certificate itself.
     */
    public static final SVCError VERCAC_INCONSISTENT_PATH = new SVCError(402, "Chemin de certificat incorrect", 'F');
    public static final SVCError VERCAC_NON_TERMINAL_AC = new SVCError(403, "AC non terminale", 'F');
    public static final SVCError VERCAC_ONE_REVOKED_AC = new SVCError(404, "AC r\u00e9voqu\u00e9e", 'F');
    public static final SVCError VERCAC_ONE_EXPIRED_AC = new SVCError(405, "AC expir\u00e9e", 'F');
    public static final SVCError VERCAC_UNKNOWN_AC = new SVCError(406, "AC inconnue", 'F');


    // Messages d'erreur HTTP

    public static final String HTTP500_INTERNAL_ERROR = "Erreur interne du serveur (HTTP 500)";

    /**
     * The HTTP messages are bare Strings, not SVCError instances, so they carry no code or type;
     * the status number appears only inside the text.
     */
    public static final String HTTP406_BAD_CONTENT_TYPE = "Mauvais Type de contenu  (HTTP 406)";

    public static final String HTTP411_NO_LENGTH = "Requete de taille nulle (HTTP 411) ";

}
