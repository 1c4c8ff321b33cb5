/*
 * Sends SNMP traps that describe a service's state. It picks v1 or v2c from the "trap.version"
 * setting and reads host, port, community and the "active" switch from Environment. Each send
 * looks up the cause name through MibProperties to get a notification symbol: its OID names the
 * trap, and its description goes into a slash-separated text message built by buildMessage. The
 * v2c path sends sysUpTime, snmpTrapOID and the message varbind, while the v1 path also sets an
 * enterprise OID, taken from the "administrationfiscale" symbol, and the local IP as agent
 * address. Each send method returns false on a missing setting, an unknown MIB symbol or a send
 * failure, and true when the trap was sent or sending is switched off.
 */
package svc.common.snmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.MissingResourceException;

import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpNotificationType;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;

import uk.co.westhawk.snmp.pdu.PassiveTrapPduv1;
import uk.co.westhawk.snmp.pdu.PassiveTrapPduv2;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.PassiveSnmpContext;
import uk.co.westhawk.snmp.stack.PassiveSnmpContextv2c;
import uk.co.westhawk.snmp.stack.PduException;

public class SnmpTrapper {
    /**
     * Status codes a caller passes to trap; the bare number is written into the STATUS field of
     * the message, so CRITICAL appears as STATUS=2.
     */
    public static final int OK = 0;
    public static final int WARNING = 1;
    public static final int CRITICAL = 2;
    public static final int UNKNOWN = 3;

    /**
     * The sysUpTime.0 OID, sent as the first varbind of every trap with the fixed value
     * SYSUPTIME_INT.
     */
    private static final String SYSUPTIME="1.3.6.1.2.1.1.3.0";
    private static final int SYSUPTIME_INT=5;
    /**
     * The snmpTrapOID.0 OID, used only by the v2c path to name the notification.
     */
    private static final String SNMPTRAPOID="1.3.6.1.6.3.1.1.4.1.0";

    /**
     * Taken once when the trapper is built, so every trap sent by one instance carries the same
     * DATE value (milliseconds since the epoch), not the moment of sending.
     */
    private long timeStamp = new Date().getTime();


    /**
     * contructeur de base
     */
    public SnmpTrapper(){}

    /**
     * Envoi de trap sans infos complementaires
     * <p>
     * @param service
     * @param cause
     * @param status
     * <p>
     * return boolean
     */
    public boolean trap(String service, String cause, int status) {
        return trap(service, cause, status, "", "");
    }

    /**
     * Envoi de trap avec infos complementaires
     * <p>
     * @param serviceName
     * @param cause
     * @param status
     * @param detail
     * @param information
     * <p>
     * return boolean
     */
    public boolean trap(String serviceName, String cause, int status, String detail, String information) {
        String version=Environment.getInstance().getSnmpProp("trap.version");

        // Only the value "V1", in any letter case, selects v1; every other value falls through to
        // v2c.
        if(version.equalsIgnoreCase("V1"))
            return trapV1(serviceName, cause, status, detail, information);
        return trapV2c(serviceName, cause, status, detail, information);
    }

    /**
     * Envoi de trap, Version 2C
     * <p>
     * @param serviceName
     * @param cause
     * @param status
     * @param detail
     * @param information
     */
    public boolean trapV2c(String serviceName, String cause, int status, String detail, String information) {
        Logger log = Logger.getLogger("SNMP");
        PassiveSnmpContextv2c context = null;
        Environment env = Environment.getInstance();

        String host = "";
        int port = 0;
        String mode = "Standard";
        String comunity;
        String trapOID;

        // A missing host, port or community, or a port that is not a number, is logged and the
        // trap is not sent.
        try {
            host = env.getSnmpProp("host");
            port = Integer.parseInt(env.getSnmpProp("port"));
            comunity = env.getSnmpProp("community");
        } catch (NullPointerException | MissingResourceException | NumberFormatException e) {
            log.error("les parametres host, port et comunity sont obligatoires pour le snmp", e);
            return false;
        }

        //si on veut pas envoyer le trap
        if (!"true".equalsIgnoreCase(env.getSnmpProp("active"))) {
            // Reached for any "active" value other than "true" in any case; the skipped trap is
            // logged and reported as success, like a sent one.
            log.info("envoi du trap desactive : " + serviceName + "." + cause + " (" + detail + ")" + " vers " + host + ":" + port);
            return true;
        }

        PassiveTrapPduv2 pdu = null;
        String message;
        try {
            MibValueSymbol oid = MibProperties.getOID(cause);
            // The symbol's OID value in dotted string form; it both fills snmpTrapOID.0 and names
            // the varbind that carries the message.
            trapOID = oid.getValue() + "";
            // The cause symbol is expected to be a notification type; its description becomes the
            // alarm text placed after DATE in the message.
            SnmpNotificationType type = (SnmpNotificationType) oid.getType();
            message = buildMessage(getHostName(), serviceName, detail, status, type.getDescription(), information);
        } catch (UnknownMIBpropertyException e) {
            log.error("erreur d'accès à trap.properties ", e);
            return false;
        }

        try {
            context = new PassiveSnmpContextv2c(host, port, mode);
            context.setCommunity(comunity);

            pdu = new PassiveTrapPduv2(context);
            pdu.addOid(SYSUPTIME, new AsnUnsInteger(SYSUPTIME_INT));
            // A v2c trap names its notification in snmpTrapOID.0, its second varbind (RFC 3416).
            pdu.addOid(SNMPTRAPOID, new AsnObjectId(trapOID));
            // The whole slash-separated message travels as one octet string bound to the
            // notification's own OID.
            pdu.addOid(trapOID, new AsnOctets(message));
            pdu.send();

        } catch (IOException e) {
            log.error("Echec de l'envoi du trap", e);
            return false;
        } catch (PduException e) {
            log.error("Echec de l'envoi du trap", e);
            return false;
        } finally {
            // The context is released on every outcome, including a failed send, because finally
            // runs before the returns in the catch blocks.
            if (context!=null)
                context.destroy();
        }

        if (log.isInfoEnabled())
            log.info("envoi du trap : " + serviceName + "." + cause + " (" + detail + ")" + " vers " + host + ":" + port);

        // pdu is set by this point, since reaching here means send returned without throwing.
        if (log.isDebugEnabled())
            log.debug("PDU:" + pdu.toString());

        return true;
    }


    /**
     * Envoi de trap, Version 1
     * <p>
     * @param serviceName
     * @param cause
     * @param status
     * @param detail
     * @param information
     */
    public boolean trapV1(String serviceName, String cause, int status, String detail, String information) {
        Logger log = Logger.getLogger("SNMP");
        PassiveSnmpContext context = null;
        Environment env = Environment.getInstance();

        String host = "";
        int port = 0;
        String mode = "Standard";
        String comunity;
        String trapOID;

        try {
            host = env.getSnmpProp("host");
            port = Integer.parseInt(env.getSnmpProp("port"));
            comunity = env.getSnmpProp("community");
        } catch (NullPointerException | MissingResourceException | NumberFormatException e) {
            log.error("les parametres host, port et comunity sont obligatoires pour le snmp", e);
            return false;
        }

        //si on veut pas envoyer le trap
        if (!"true".equalsIgnoreCase(env.getSnmpProp("active"))) {
            log.info("envoi du trap desactive : " + serviceName + "." + cause + " (" + detail + ")" + " vers " + host + ":" + port);
            return true;
        }

        PassiveTrapPduv1 pdu = null;
        String enterpriseOID;
        String message;
        try {
            MibValueSymbol oid = MibProperties.getOID(cause);
            trapOID = oid.getValue().toString();
            SnmpNotificationType type = (SnmpNotificationType) oid.getType();
            // A second lookup, reusing oid, fetches the enterprise symbol; if either name is
            // missing from the MIB, the trap is not sent and false is returned.
            oid=MibProperties.getOID("administrationfiscale");
            enterpriseOID = oid.getValue().toString();
            message = buildMessage(getHostName(), serviceName, detail, status, type.getDescription(), information);
        } catch (UnknownMIBpropertyException e) {
            log.error("erreur d'accès à trap.properties ", e);
            return false;
        }

        try {
            context = new PassiveSnmpContext(host, port, mode);
            context.setCommunity(comunity);

            pdu = new PassiveTrapPduv1(context);
            // The agent address is the local host's raw IP bytes, or null when the local host name
            // cannot be resolved.
            pdu.setIpAddress(getHostIpBytes());
            pdu.setEnterprise(enterpriseOID);
            pdu.setSpecificTrap(0);
            pdu.setTimeTicks(1000);
            pdu.addOid(SYSUPTIME, new AsnUnsInteger(SYSUPTIME_INT));
            // Unlike v2c there is no snmpTrapOID varbind; the receiver identifies the trap by the
            // enterprise field and by this varbind named with trapOID.
            pdu.addOid(trapOID, new AsnOctets(message));
            pdu.send();

        } catch (IOException e) {
            log.error("Echec de l'envoi du trap", e);
            return false;
        } catch (PduException e) {
            log.error("Echec de l'envoi du trap", e);
            return false;
        } finally {
            if (context!=null)
                context.destroy();
        }

        if (log.isInfoEnabled())
            log.info("envoi du trap : " + serviceName + "." + cause + " (" + detail + ")" + " vers " + host + ":" + port);

        if (log.isDebugEnabled())
            log.debug("PDU:" + pdu.toString());

        return true;
    }

    /********************************************************/
    // METHODES UTILITAIRES PRIVEES
    /********************************************************/

    /**
     * Construction du message a envoyer
     * <p>
     * @param host
     * @param serviceName
     * @param detail
     * @param status
     * @param alarm
     * @param infos
     * <p>
     * return String
     */
    private String buildMessage(String host, String serviceName, String detail, int status, String alarm, String infos) {
        // Example: host "srv1", serviceName "crl", detail "", status 2, alarm "desc", infos ""
        // give "/HOST=srv1/SERVICE=APPL_etat_crl/STATUS=2/DATE=<timeStamp>/desc".
        StringBuffer sb = new StringBuffer();

        sb.append('/');

        sb.append("HOST=");
        sb.append(host);

        sb.append('/');

        sb.append("SERVICE=A");
        sb.append("PPL_etat_");
        sb.append(serviceName);
        if (!"".equals(detail)) {
            sb.append('_');
            sb.append(detail);
        }

        sb.append('/');

        sb.append("STATUS=");
        sb.append(status);

        sb.append('/');

        sb.append("DATE=");
        sb.append(timeStamp);

        sb.append('/');

        sb.append(alarm);

        // infos follows alarm with no separator; the three-argument trap passes "" for both detail
        // and infos, so the message has no "_detail" suffix and no extra text.
        sb.append(infos);
        return sb.toString();
    }

    /**
     * Retourne l'IP de la machine
     * <p>
     * return String
     */
    private String getHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }
    /**
     * Retourne l'IP de la machine sous forme de bytes (v1)
     * <p>
     * return byte[]
     */
    private byte[] getHostIpBytes() {
        try {
            return InetAddress.getLocalHost().getAddress();
        } catch (UnknownHostException e) {
            // A null here leaves the v1 agent address unset from the local IP.
            return null;
        }
    }

    /**
     * Retourne le nom de la machine
     * <p>
     * return String
     */
    private String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // An empty name yields "HOST=" with nothing after it in the message.
            return "";
        }
    }
}
