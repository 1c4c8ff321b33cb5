package svc.vercac;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import svc.common.errors.ErrorTypes;
import svc.common.errors.SVCError;
import svc.common.modeles.db.Ca;
import svc.common.modeles.db.ValidationPolicy;
import svc.common.tools.DBSource;

/**
 * Classe de vérification de la validité d'un chemin de certification associé à un certificat.
 */
public final class ACPathVerifier {

	private static Logger logger = Logger.getLogger(ACPathVerifier.class);

	private ACPathVerifier() {
		// constructeur privé
	}

	/**
	 * Vérifie la validité du chemin 
	 * @param certnum certnum du certificat utilisateur
	 * @param vp
	 * @param idtrustdom
	 * @return true si la PV et le TD sont valides pour ce certificat utilisateur
	 */
	public static boolean isAcPathValidForUserCert(String certnum, ValidationPolicy vp, String idtrustdom) {
		return isAcPathValidForUserCert(certnum, vp.getIdvp(), vp.getVersion(), idtrustdom);
	}

	/**
	 * Vérifie la validité du chemin
	 * @param certnum certnum du certificat utilisateur
	 * @param idvp
	 * @param version
	 * @param idtrustdom
	 * @return
	 */
	public static boolean isAcPathValidForUserCert(String certnum, String idvp, int version, String idtrustdom) {
		SVCError error = checkAcPathErrors(getAcPathVector(certnum, idvp, version, idtrustdom));
		logger.debug(error);
		return error == null;
	}

	
	/**
	 * Vérifie la validité du chemin
	 * @param certnum certnum du certificat utilisateur
	 * @param idvp
	 * @param version
	 * @param idtrustdom
	 * @return
	 */
	public static boolean isAcPathValidForAcCert(String certnum, String idvp, int version, String idtrustdom) {
		SVCError error = checkAcPathErrors(getAcPathVector(certnum, idvp, version, idtrustdom));
		logger.debug(error);
		// A CA certificate may be intermediate, so a non-terminal last element is accepted. Every
		// other error still fails.
		return error == null || error== ErrorTypes.VERCAC_NON_TERMINAL_AC;
	}

	
	
	/**
	 * @param certnum certnum du certificat utilisateur
	 * @param vp
	 * @param idtrustdom
	 * @return true si la PV et le TD sont valides pour ce certificat d'AC
	 */
	public static boolean isAcPathValidForAcCert(String certnum, ValidationPolicy vp, String idtrustdom) {
		return isAcPathValidForAcCert(certnum, vp.getIdvp(), vp.getVersion(), idtrustdom);
	}
	

	/**
	 * @param certnum
	 * @param idvp
	 * @param version
	 * @param idtrustdom
	 * @return un vecteur de classe Ca contenant les éléments du chemin (vide en cas d'erreur)
	 */
	public static Vector getAcPathVector(String certnum, String idvp, int version, String idtrustdom) {
		
		// Rows keep the order returned by getCacInfo. checkAcPathErrors takes the last row as the
		// requested CA.
		Vector acPath = new Vector();
		String sql = "{ CALL getCacInfo(?, ?, ?, ?) }";
		
		ResultSet resultSet = null;
		CallableStatement callable = null;
		Connection connection = null;

		try {
			connection = DBSource.getFrontOfficeConnection();
			logger.debug("getAcPathVector : "+sql);
			
			callable = connection.prepareCall(sql);
			callable.setString(1, certnum);
			callable.setString(2, idvp);
			callable.setInt(3, version);
			callable.setString(4, idtrustdom);
			
			resultSet = callable.executeQuery();
					
			while (resultSet.next()) {
				
				int idca = resultSet.getInt("idca");
				String dnCa = resultSet.getString("dn");
				
				Ca ca = new Ca(idca, dnCa);

				ca.setLarstatus(resultSet.getString("larstatus"));
				ca.setCertnum(resultSet.getString("certnum"));
				ca.setEndDate(resultSet.getDate("enddate"));
				ca.setData(resultSet.getBytes("data"));
				ca.setPathOrder(resultSet.getInt("pathorder"));
				ca.setRequestedCaTerminal(resultSet.getInt("isterminal") == 1);
				acPath.add(ca);
			}
			
			
			
		} catch (SQLException e) {
			logger.debug("getAcPathVector", e);
			acPath.clear();
		} finally {
			DBSource.close(resultSet);
			DBSource.close(callable);
			DBSource.close(connection);
		}
 
		return acPath;
	}
	
	
	/**
	 * @param acPath
	 * @return l'erreur détectée sur le chemin, null si le chemin est valide
	 */
	public static SVCError checkAcPathErrors(Vector acPath) {
		SVCError resultError = null;
		
		if (acPath == null || acPath.isEmpty()) {
			resultError = ErrorTypes.VERCAC_NO_PATH;
		} else {
			// The last element is the requested CA. Its pathOrder drives the checks below; its
			// terminal flag is checked last, so that it never hides another error of the path.
			Ca lastCa = (Ca) acPath.lastElement();
			int pathOrder = lastCa.getPathOrder();
			Iterator searchError = acPath.iterator();
			
			Set pathOrderSet = new HashSet();

			// The loop stops after the first CA that has an error. Within one CA, later checks
			// overwrite earlier ones, so a duplicate pathorder outranks expiry, and expiry
			// outranks revocation.
			while (resultError == null && searchError.hasNext()) {
				Ca ca = (Ca) searchError.next();
	
				if ("R".equals(ca.getLarstatus())) {
					resultError = ErrorTypes.VERCAC_ONE_REVOKED_AC;
				}
				
				if (new Date().after(ca.getEndDate())) {
					resultError = ErrorTypes.VERCAC_ONE_EXPIRED_AC;
				}
				
				// A repeated pathorder means two rows claim the same position in the path.
				if (pathOrderSet.add(ca.getPathOrderAsString()) == false) {
					resultError = ErrorTypes.VERCAC_INCONSISTENT_PATH;
				}
			}
			
			// Pathorders count from 0, so the last CA must hold size-1. For example, a
			// 3-element path needs 2 on its last row. This runs after the loop and replaces
			// any earlier error.
			if (pathOrder != acPath.size() - 1) {
				resultError = ErrorTypes.VERCAC_INCONSISTENT_PATH;
			}
			if (resultError == null && !lastCa.isRequestedCaTerminal()) {
				resultError = ErrorTypes.VERCAC_NON_TERMINAL_AC;
			}
		}
		
		return resultError;
	}
	
	
}
