/*
 * Writes an SVCError's toString text at error level to the given log4j Logger, optionally with an
 * exception's stack trace.
 */
package svc.common.errors;

import org.apache.log4j.Logger;

/*
 Classe de journalisation des erreurs.
*/


public final class SVCErrorLogger {
    private SVCErrorLogger() {
    }


    public static void logError(SVCError e, Logger log) {
        log.error(e.toString());
    }


    public static void logError(SVCError e, Logger log, Exception ex) {
        log.error(e.toString(), ex);
    }
}
