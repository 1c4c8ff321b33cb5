package svc.crl2db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;

/**
 * Gere l'insertion en base.
 */
public class CRLManager {

	///////////////////////////////////////////////////////////////////////////
	// MEMBERS
	///////////////////////////////////////////////////////////////////////////

	private Connection aSqlConnection = null;

	// logger
	private static Logger logger = Logger.getLogger(CRLManager.class);
	/**
	 * Read once when the class loads, so a later change of the log level does not switch the debug
	 * output here on or off.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();

	private static final int ONE_HOUR = 60;
	private static final int ONE_MINUTE = 60;
	private static final int ONE_SECONDE = 1000;

	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTOR
	///////////////////////////////////////////////////////////////////////////

	public CRLManager()

	{
		// recupere la connexion back office
		aSqlConnection = DBSource.getBackOfficeConnection();
	}

	/**
	 * Uses the given connection instead of the back office one; close() will also close this
	 * connection.
	 */
	public CRLManager(Connection aSqlConnection) {

		this.aSqlConnection = aSqlConnection;
	}

	///////////////////////////////////////////////////////////////////////////
	// METHODS
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Inserte un enregistrement dans la table CRL
	 *
	 * @param idCrlIssuer
	 * @param url
	 *
	 * @return int idcrl
	 */
	public int insertCRL(int idCrlIssuer, String url, String version,
			String subject, String type, int valext) throws CRLProcessException {

		int idCrl = 0;
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {

			// determine le max idcrl
			st = aSqlConnection.createStatement();
			// The new id is one more than the first column of the last row ordered by idcrl. With
			// ids 1, 2 and 5 it gives 6; with an empty table it gives 1.
			rs = st.executeQuery("select * from crl order by idcrl");
			while (rs.next()) {
				idCrl = rs.getInt(1);
			}
			idCrl++;

			// insertion dans table CRL
			ps = aSqlConnection
					.prepareStatement("Insert into crl (idcrl, idcrlissuer, url, version, subject, type, valext) values (?,?,?,?,?,?,?)");

			ps.setInt(1, idCrl);
			ps.setInt(2, idCrlIssuer);
			ps.setString(3, url);
			ps.setString(4, version);
			ps.setString(5, subject);
			ps.setString(6, type);
			ps.setInt(7, valext);

			ps.executeUpdate();

		} catch (SQLException e) {
			logger.error("insertCrl erreur sql", e);
			// The SQLException is only logged; the thrown exception carries just the message.
			throw new CRLProcessException("insertCRL : erreur");
		} finally {
			DBSource.close(ps);
			DBSource.close(rs);
            DBSource.close(st);
		}
		// Only reached when the insert succeeded, so the returned id is the one just written.
		return idCrl;
	}

	/**
	 * Modifie un enregistrement de la table CRL
	 */
	public static boolean updateCRL(int idCrl, Timestamp thisUpdate,
                                    Timestamp nextUpdate, Timestamp nextPoll, String crlNum) throws CRLProcessException {
		// Static: opens its own front office connection rather than using the instance one.
		// downloadtime takes the database clock, not the JVM clock.
		PreparedStatement ps = null;
		Connection frontConn = null;
		try {
			frontConn = DBSource.getFrontOfficeConnection();
			// mise a jour de la table crl
			ps = frontConn
					.prepareStatement("Update crl set thisupdate=?, nextupdate=?, nextpoll=?, downloadtime=sysdate, crlnum=? where idcrl=?");

			ps.setTimestamp(1, thisUpdate);
			ps.setTimestamp(2, nextUpdate);
			ps.setTimestamp(3, nextPoll);
			ps.setString(4, crlNum);
			ps.setInt(5, idCrl);
			ps.executeUpdate();
			// Never returns false; every failure is thrown as CRLProcessException.
			return true;
		} catch (SQLException e) {
			logger.error("updateCRL", e);
			throw new CRLProcessException("updateCRL : erreur");
		} finally {
			DBSource.close(ps);
			DBSource.close(frontConn);
		}

	}

	/**
	 * Modifie un enregistrement de la table CRL
	 */
	public boolean updateCRL(int idCrl, int idCrlIssuer, Timestamp thisUpdate,
			Timestamp nextUpdate, Timestamp nextPoll, String url,
			String version, String subject, String type, int valext) throws CRLProcessException {
		// Writes through the instance connection and leaves downloadtime and crlnum unchanged.
		PreparedStatement ps = null;
		try {
			// mise a jour de la table crl
			ps = aSqlConnection
					.prepareStatement("Update crl set thisupdate=?, nextupdate=?, nextpoll=?, url=?, version=?, subject=?, type=?, idcrlissuer=?, valext=? where idcrl=?");

			ps.setTimestamp(1, thisUpdate);
			ps.setTimestamp(2, nextUpdate);
			ps.setTimestamp(3, nextPoll);
			ps.setString(4, url);
			ps.setString(5, version);
			ps.setString(6, subject);
			ps.setString(7, type);
			ps.setInt(8, idCrlIssuer);
			ps.setInt(9, valext);
			ps.setInt(10, idCrl);
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("updateCRL", e);
			throw new CRLProcessException("updateCRL : erreur");
		} finally {
			DBSource.close(ps);
		}
		return true;
	}

	/**
	 * Insertion dans la table REVOLINE_${ID_CA}
	 * @param idCa
	 * @param idCrl
	 * @param certNum
	 * @param revocationDate
	 * @param reason
	 * @return true si l'insertion a reussi
	 * @throws CRLProcessException
	 */
	//PRE-CONDITION: std id_ca, id_crl, num_serie = chaine(!NULL), date_revo_reason=!null
	public boolean insertRevoline(int idCa, int idCrl, String certNum, Timestamp revocationDate, String reason) throws CRLProcessException {
		PreparedStatement ps = null;

		try {
			// There is one revoline table per CA. idCa is an int, so only its decimal digits enter
			// the SQL text: idCa 12 gives revoline_12.
			String sql = "Insert into revoline_" + idCa + "(idcrl, certnum, revodate, reason) values (?,?,?,?)";
			ps = aSqlConnection.prepareStatement(sql);
			ps.setInt(1, idCrl);
			ps.setString(2, certNum);
			ps.setTimestamp(3, revocationDate);
			ps.setString(4, reason);
			ps.executeUpdate();

			return true;
		} catch (SQLException e) {
			logger.error("insertRevoline", e);
			throw new CRLProcessException("insertRevoline : erreur");
		} finally {
			DBSource.close(ps);
		}
	}

	/**
	 * Insertion d'une CRL dans la table HCRL
	 */
	public static boolean insertHCRL(int idCrl, String crlNum, String baseNum,
                                     Timestamp thisUpdate, Timestamp nextUpdate, String sAllInCrl) {

		// Unlike insertCRL and updateCRL, a SQL error here gives false instead of an exception.
		PreparedStatement ps = null;
		Connection frontConn = null;
		try {
			frontConn = DBSource.getFrontOfficeConnection();
			// insertion dans table hcrl
			ps = frontConn
					.prepareStatement("Insert into hcrl (idcrl, crlnum, basenum, thisupdate, nextupdate, data) values (?,?,?,?,?,?)");
			ps.setInt(1, idCrl);
			ps.setString(2, crlNum);
			ps.setString(3, baseNum);
			ps.setTimestamp(4, thisUpdate);
			ps.setTimestamp(5, nextUpdate);
			ps.setString(6, sAllInCrl);
			ps.executeUpdate();
			if (DEBUG)
				logger.debug("insertHCRL idcrl: " + idCrl
						+ " Archive crl dans table hcrl \n");
			return true;
		} catch (SQLException e) {
			logger.error("insertHCRL", e);
			return false;
		} finally {
			DBSource.close(ps);
			DBSource.close(frontConn);
		}

	}

	/**
	 * Verifie si une CRL du type donne peut etre ajoutee pour la ca
	 * 
	 * @param idCa
	 * @param type
	 * @return boolean
	 */
	public boolean checkTypeCRLcreated(int idCa, String type) {

		// Rules: D is always accepted. C is refused if a C or P CRL exists. P is refused if a C
		// CRL exists. Any other type is accepted. type must not be null.
		boolean blCheck = true;
		int cId = 0;
		int pId = 0;
		if (DEBUG)
			logger.debug("debut methode checkTypeCRLcreated");

		// si le type de la CRL est Delta, on l'ajoute quoi qu'il arrive
		if (type.equalsIgnoreCase("D"))
			return true;

		ResultSet rs = null;
		CallableStatement stmt = null;
		try {
			// recuperation id des autres CRLs de cette ca stockes en base
			// creation de l'objet recherche
			stmt = aSqlConnection.prepareCall("{ CALL getListTypeCRLFromCA(?) }");
			// fixe les parametres in
			stmt.setInt(1, idCa);
			// Each row holds a type in column 1 and an id in column 2. The type must not be null.
			// When a type repeats, its last row wins. Only ids above 0 count as existing.
			rs = stmt.executeQuery();
			// traitement du rs
			while (rs.next()) {
				// recupere la liste des types et des crl stockes
				if (rs.getString(1).equalsIgnoreCase("C"))
					cId = rs.getInt(2);

				if (rs.getString(1).equalsIgnoreCase("P"))
					pId = rs.getInt(2);
			}
			// verifie si le type de la crl entrante est possible
			if (type.equalsIgnoreCase("C") && (cId > 0 || pId > 0))
				blCheck = false;

			if (type.equalsIgnoreCase("P") && cId > 0)
				blCheck = false;

		} catch (SQLException e) {
			logger.error("checkTypeCRLcreated", e);
			// A database error refuses the CRL instead of accepting it.
			return false;
		} finally {
			DBSource.close(rs);
			DBSource.close(stmt);
		}
		return blCheck;
	}

	/**
	 * Calcule nextUpdate et nextPoll selon la politique de la ca et met a
	 * jour la table crl
	 */
	public static boolean updateCRLDates(int idCrl, int idCa,
                                          Date thisUpdate, Date baseDate, String crlNum) {

		// validity is in hours and pollInterval in minutes. A value of 0 leaves the matching date
		// equal to baseDate.
		int validity = 0;
		int pollInterval = 0;
		Statement st = null;
		ResultSet rs = null;
		boolean blUpdate = false;
		String sPrefix = "updateCRLDates idcrl: " + idCrl + "-- ";
		// la date systeme servira de reference pour calculer next poll
		Date now = new Date();
		String pkix = null;
		Connection fcon = null;

		if (DEBUG) {
			logger.debug(sPrefix + "debut methode updateCRLDates");
		}

		try {
			// recuperation des parametres de la politique de la ca
			fcon = DBSource.getFrontOfficeConnection();

			// idCa is an int, so only digits are concatenated into the query.
			String requete = "select validity, pollinterval, pkix from policy, "
					+ "ca where ca.idpol = policy.idpol and idca=" + idCa;

			// cree l'objet statement
			st = fcon.createStatement();

			// requete sql
			rs = st.executeQuery(requete);

			// recupere validite, intervalle de poll et pkix
			if (rs.next()) {
				validity = rs.getInt("validity");
				pollInterval = rs.getInt("pollinterval");
				// The CA must have a policy row. Otherwise pkix stays null and the pkix check
				// below throws a NullPointerException, which is not caught here.
				pkix = rs.getString("pkix");
			}

			// calcul des nouvelles dates
			// NB: la date thisUpdate de la nouvelle CRL sera utilisee pour
			// nextUpdate afin que les dates soient coherentes
			Date nextUpdate = new Date(baseDate.getTime());
			// baseDate is the default for both dates when no rule below applies, for example for a
			// PKIX policy.
			Date nextPoll = new Date(baseDate.getTime());
			// hors PKIX, nextUpdate = thisUpdate + validite (en heures)

			if (pkix.equalsIgnoreCase("N") && validity != 0) {
				// Computed in int, so validity must stay below 597 hours or the product wraps. 24
				// hours adds 86,400,000 ms to thisUpdate.
				nextUpdate.setTime(thisUpdate.getTime() + (validity * ONE_HOUR * ONE_MINUTE
						* ONE_SECONDE));

			}
			if (pollInterval != 0) {
				// Counted from the current system time, not from thisUpdate. 30 minutes adds
				// 1,800,000 ms; values above 35791 wrap in int.
				nextPoll.setTime(now.getTime() + (pollInterval * ONE_MINUTE * ONE_SECONDE));
			}

			if (DEBUG) {
				logger.debug(sPrefix + "CRL nextupdate= " + nextUpdate);
				logger.debug(sPrefix + "CRL nextpol= " + nextPoll);
			}

			// mise a jour des dates dans crl
			blUpdate = CRLManager.updateCRL(idCrl,
					new Timestamp(thisUpdate.getTime()), new Timestamp(
							nextUpdate.getTime()), new Timestamp(nextPoll
							.getTime()), crlNum);
		} catch (SQLException e) {
			logger.error(e, e);
		} catch (CRLProcessException e) {
			logger.error("updateCRLDates", e);
		} finally {
			DBSource.close(rs);
			DBSource.close(st);
			DBSource.close(fcon);
		}
		if (DEBUG) {
			logger.debug(sPrefix + "fin methode updateCRLDates");
		}

		// false when the policy read or the crl update failed; those errors are only logged.
		return blUpdate;
	}

	/**
	 * Lors d'une demande manuelle, si une requete est en cours alors on
	 * desactive la recup automatique
	 */
	public void desactivateRecupCRLforAC(int idCrlIssuer) {
		PreparedStatement ps = null;
		try {
			// Applies to every CRL of this issuer; a null nextpoll stops the automatic download.
			// Errors are only logged.
			ps = aSqlConnection
					.prepareStatement("Update crl set NEXTPOLL=null where IDCRLISSUER=?");
			ps.setInt(1, idCrlIssuer);
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("desactivateRecupCRLforAC", e);
		} finally {
			DBSource.close(ps);
		}

	}

	/**
	 * Closes whichever connection the instance holds, including one passed to the constructor.
	 */
	public void close() {
		DBSource.close(aSqlConnection);
	}

	///////////////////////////////////////////////////////////////////////////
	// MAIN
	///////////////////////////////////////////////////////////////////////////

	public static void main(String[] args) {

		// Inserts one sample row for issuer 1 through the front office connection.
		ClientBasicConfigurator.configure(CRLManager.class);

		Connection fcon = null;
		try {

			// Connexion
			fcon = DBSource.getFrontOfficeConnection();

			// instance class
			new CRLManager(fcon).insertCRL(1, "toto", "V1", "C", "C", 24);
			fcon.close();

		} catch (Exception e) {
			logger.error("main", e);
		}
	}

}
