package svc.common.tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.net.SMTPAppender;

/**
 * Keeps the log4j SMTP appender's recipients and subject up to date at run time.
 */
public class EmailAlarm {

    /**
     * Resolved once at class load: the "EMAIL" logger must already have an SMTPAppender named
     * "SMTP" when this class is first used.
     */
    private static SMTPAppender smtpAppender = getSmtpAppender();
    private static Logger logger = Logger.getLogger(EmailAlarm.class);

    /**
     * constructeur de base
     */
    protected EmailAlarm()
    {
        super();
    }

    /**
     * retourne l'appender email du logger EMAIL
     * @return smtpappender
     */
    private static SMTPAppender getSmtpAppender()
    {
        Logger emailLog = Logger.getLogger("EMAIL");
        Appender smtp = emailLog.getAppender("SMTP");
        return (SMTPAppender)smtp;
    }

    /**
     * Adaptation dynamique de la liste des responsables.
     * <p>
     * @param addresses
     */
    public static void setRecipientLog4j(String addresses) {
        smtpAppender.setTo(addresses);
        // Each setter calls activateOptions afterwards so the appender applies the new setting.
        smtpAppender.activateOptions();
    }

    /**
     * Recherche et mise a jour de la liste de diffusion des e-mails
     */
    public static void setRecipientLog4j() {
        String recipients = findEmailRecipients();
        // une lecture en echec garde la liste precedente
        if (recipients != null) smtpAppender.setTo(recipients);
        smtpAppender.activateOptions();
    }

    /**
     * Adaptation dynamique de l'objet du mail.
     * <p>
     * @param subject
     */
    public static void setSubjectLog4j(String subject) {
        smtpAppender.setSubject(subject);
        smtpAppender.activateOptions();
    }

    /**
     * retourne la liste des mail a notifier.
     * <p>
     * @return String, null si la lecture echoue
     */
    private static String findEmailRecipients() {
        Connection con = null;
        Statement stm = null;
        ResultSet res = null;
        // Only active users who asked for emails and have an address.
        String req = "select email from admusr where state='A' and receivesemails='Y' and email is not null";
        StringBuffer toreturn = new StringBuffer();

        try {
            con = DBSource.getFrontOfficeConnection();
            if (con == null) return null;
            stm = con.createStatement();
            res = stm.executeQuery(req);

            // Rows A and B give "A,B"; no rows give an empty string.
            while (res.next()) {
                toreturn.append(res.getString("email"));
                toreturn.append(",");
            }
            //suppression de la derniere virgule si elle existe
            if (toreturn.length()!=0)
                toreturn.deleteCharAt(toreturn.length() - 1);

        } catch (SQLException ex) {
            logger.error("findMailInDb -" + ex.getMessage());
            return null;
        } finally {
            DBSource.close(res);
            DBSource.close(stm);
            DBSource.close(con);
        }
        return toreturn.toString();
    }
}
