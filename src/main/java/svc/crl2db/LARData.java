package svc.crl2db;

import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.modeles.db.Ca;
import svc.common.modeles.db.SubCa;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.DBSource;
import svc.common.tools.EmailAlarm;

/**
 * Classe utilisée pour traiter les révocations d'AC
 */
public final class LARData {

	private static Logger logger = Logger.getLogger(LARData.class);

	private static Logger loggerMail = Logger.getLogger("EMAIL");

	private static final boolean DEBUG = logger.isDebugEnabled();

	
	
	private LARData () {}

	
	
	/**
	 * @param idca : idca de l'AC à révoquer
	 * @param idcrl : idcrl de la CRL à traiter
	 * @param crl : CRL pour trap SNMP
	 * @return : TRUE si l'AC a été révoquée dans la crl, FALSE sinon
	 */
	public static boolean processLAR(int idca, int idcrl, X509CRL crl) {
		// Loads the CA and its whole descendant tree from validpath first, so every branch can be
		// checked in memory against the CRL.
		SubCa ca = getAllSubCAList(idca);
		if (ca == null) {return false;}
		// When a root CA is itself found in the CRL, revokeAllAC has already covered its
		// descendants, so the else branch is skipped. Otherwise, or for a non-root CA, only the
		// descendants are checked.
		if (ca.isRoot() && processCertRootCaInCrl(ca, idcrl)) {
			new SnmpTrapper().trap("CRLProcess", "processrevokedacincrl", 1, String.valueOf(idca), crl.getIssuerDN().toString());
			return true;
		} else if (processCertSubCaInCrl(ca.getChildren(), idcrl)) {
			new SnmpTrapper().trap("CRLProcess", "processrevokedacincrl", 1, String.valueOf(idca), crl.getIssuerDN().toString());
			return true;
		} else {return false;}
	}
	
	

	/**
	 * @param ca : Root CA à traiter
	 * @param idcrl
	 * @return : TRUE si la RootCA a été révoquée dans la crl, FALSE sinon
	 */
	public static boolean processCertRootCaInCrl(SubCa ca, int idcrl) {
		boolean lar = false;
		// CAs already at larstatus "R" are skipped, so processing the same CRL again neither
		// re-revokes nor re-alerts.
		if (ca.isRoot() && !ca.getLarstatus().equals("R")) {
			
			if (checkCertInCrl(ca.getCertnum(), idcrl, ca.getIdca())) {
				lar = true;
				logMailToAdmin (idcrl, ca.getIdca(), ca.getDn());
				revokeAllAC(ca);
			} 
		}
		return lar;
	}
	

	/**
	 * @param subCAList
	 * @param idcrl
	 * @return : TRUE si au moins une des SubCa de la liste a été révoquée dans la crl, FALSE sinon
	 */
	public static boolean processCertSubCaInCrl(Vector subCAList, int idcrl) {
		boolean lar = false;

		SubCa ca;
		for (Iterator i = subCAList.iterator(); i.hasNext(); ) {
			ca = (SubCa) i.next();
			// A match revokes the whole subtree through revokeAllAC, so recursion happens only in
			// the else branch. That branch also runs for a CA already at "R", so its children are
			// still checked.
			if (!ca.getLarstatus().equals("R") && checkCertInCrl(ca.getCertnum(), idcrl, ca.getIdca())) {
				lar = true;
				logMailToAdmin(idcrl, ca.getIdca(), ca.getDn());
				revokeAllAC(ca);
			} else {
				// |= keeps true once any sibling or descendant has matched.
				lar |= processCertSubCaInCrl(ca.getChildren(), idcrl);
			}
		}
		return lar;
	}
	

	/**
	 * @param idcrl
	 * @param idca
	 * @param dn
	 */
	private static void logMailToAdmin(int idcrl, int idca, String dn) {
		
		if (DEBUG) { logger.debug("LCR idcrl:"+idcrl+" contient l'AC idca:"+idca+" / dn: "+dn); }

		// Recipient and subject are set before the fatal call on the EMAIL logger, which carries
		// the alarm.
		EmailAlarm.setRecipientLog4j();
		EmailAlarm.setSubjectLog4j("[SVC niveau 2] CRLProcess: revocation d'une AC");
		loggerMail.fatal("La LCR traitée, d'identifiant "+idcrl+" contient le numéro de série de l'AC suivante: idca="+idca+", dn= "+dn); 
	}

	
	/**
	 * Révoque une AC en mettant à jour le larstatus de l'AC.
	 * Désactive la récupération de la crl de l'AC.
	 * @param ca
	 */
	public static void revokeAC(Ca ca) {

		CAManager caManager = new CAManager();
		CRLManager crlmanager = new CRLManager();
		
		// R si besoin est !
		caManager.setRevokedLarStatusCA(ca.getIdca());
		
		logger.error("** Révocation AC idca="+ca.getIdca());

		// A failure to set status "E" is only logged. CRL retrieval is still disabled and both
		// managers are still closed.
		try {
			caManager.updateStatusCA(ca.getIdca(), "E");
			
		} catch (CAProcessException e) {
			logger.error(e.getMessage(), e);
		}

		crlmanager.desactivateRecupCRLforAC(ca.getIdca());

		caManager.close();
		crlmanager.close();
	}
	

	
	/**
	 * @param subCa
	 */
	public static void revokeAllAC(SubCa subCa) {
		// Revokes this CA first, then its descendants depth-first, following the tree built by
		// getAllSubCAList.
		revokeAC(subCa);
		revokeAllAC(subCa.getChildren());
	}
	

	/**
	 * @param subCaList
	 */
	public static void revokeAllAC(Vector subCaList) {
		
		SubCa subCa;
		for (Iterator i = subCaList.iterator(); i.hasNext(); ) {
			subCa = (SubCa) i.next();
			revokeAC(subCa);
			revokeAllAC(subCa.getChildren());
		}
	}

	
	/**
	 * @param idca
	 * @return la liste des AC filles correspondante à l'idca spécifié en paramètre
	 */
	public static SubCa getAllSubCAList(int idca) {
		
		// validpath is searched with version 1 only, together with the path policy and trust
		// domain ids from Environment.
		int version = 1;	// version par défaut de l'AC
		String idvp = Environment.getInstance().getIdPvSvcVercac();
		String idtrustdom = Environment.getInstance().getIdTrustdomSvc();

		// On récupére la sous AC, puis on recherche ses filles dans le validpath
		SubCa subCa = getSubCA(idca);
		return (subCa == null) ? null : findChildrenSubCA(subCa, idvp, version, idtrustdom);
	}
	

	/**
	 * @param idca
	 * @return la sous AC correspondante à l'idca spécifié en paramètre
	 */
	private static SubCa getSubCA(int idca) {

		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement prestmt = null;
		SubCa subCa = null;
		
		try {
			connection = DBSource.getFrontOfficeConnection();
			StringBuilder sqlSB = new StringBuilder("");
			sqlSB.append("SELECT ca.idca, ca.certnum, ca.root, ca.larstatus, ca.dn from ca where idca=?");
			
			prestmt = connection.prepareStatement(sqlSB.toString());
			prestmt.setInt(1, idca);

			resultSet = prestmt.executeQuery();
			// If several rows match, the last one wins. With no row, or on SQLException, null is
			// returned.
			while (resultSet.next()) {
				subCa = new SubCa();
				subCa.setIdca(resultSet.getInt("idca"));
				subCa.setCertnum(resultSet.getString("certnum"));
				// Only the exact value "Y" marks a root. Any other value means not root.
				subCa.setRoot(resultSet.getString("root").equals("Y"));
				subCa.setLarstatus(resultSet.getString("larstatus"));
				subCa.setDn(resultSet.getString("dn"));
				subCa.setChildren(null);
				subCa.setParent(null);									
			}
		} catch (SQLException e) {
			logger.error("getSubCA idca="+idca, e);
			subCa = null;
			
		} finally {
			DBSource.close(resultSet);
			DBSource.close(prestmt);
			DBSource.close(connection);
		}		

		return subCa;
	}
	

	/**
	 * @param parentSubCa
     * @param idvp
     * @param version
     * @param idtrustdom
     * @return parentSubCa avec la liste (vecteur) de ses ac filles (ssi elles sont renseignées dans la table *validpath* correspondante)
	 */
	private static SubCa findChildrenSubCA(SubCa parentSubCa, String idvp, int version, String idtrustdom) {
		
		Vector children = new Vector();
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement prestmt = null;
		
		try {
			
			
			connection = DBSource.getFrontOfficeConnection();
			StringBuilder sqlSB = new StringBuilder("");
			sqlSB.append("SELECT ca.idca, ca.certnum, ca.root, ca.larstatus, ca.dn ");
			sqlSB.append("FROM validpath, ca ");
			// idobject<>idissuer drops entries where a CA is its own issuer, which would otherwise
			// make findChildrenSubCA recurse on the same CA forever.
			sqlSB.append("WHERE idvp=? AND version=? AND idtrustdom=? AND idissuer=? AND idobject<>idissuer AND validpath.idobject = ca.idca");

			prestmt = connection.prepareStatement(sqlSB.toString());
			prestmt.setString(1, idvp);
			prestmt.setInt(2, version);
			prestmt.setString(3, idtrustdom);
			prestmt.setInt(4, parentSubCa.getIdca());

			resultSet = prestmt.executeQuery();
			
			while (resultSet.next()) {
				// On ajoute la sous AC à la liste de l'AC parent si il y en as une(des) dans validpath
				SubCa childSubCa = new SubCa();
				childSubCa.setIdca(resultSet.getInt("idca"));
				childSubCa.setCertnum(resultSet.getString("certnum"));
				childSubCa.setRoot(resultSet.getString("root").equals("Y"));
				childSubCa.setLarstatus(resultSet.getString("larstatus"));
				childSubCa.setDn(resultSet.getString("dn"));
				childSubCa.setParent(parentSubCa);									
				children.add(childSubCa);
			}		
			
		} catch (SQLException e) {
			logger.error("findChildrenSubCA idca="+parentSubCa.getIdca(), e);
		} finally {
			parentSubCa.setChildren(children);
			DBSource.close(resultSet);
			DBSource.close(prestmt);
			DBSource.close(connection);
		}		

		// Depth-first recursion over each child. validpath must hold no issuer cycle longer than
		// one entry, or this never ends.
		for (Iterator i = children.iterator(); i.hasNext(); ) {
			SubCa childSubCa = (SubCa) i.next();
			findChildrenSubCA(childSubCa, idvp, version, idtrustdom);
		}
		
        return parentSubCa;
	}
	

	/**
	 * @param certnum
	 * @param idcrl
	 * @param idca
	 * @return TRUE si le certnum à été trouvé dans la CRL, FALSE sinon
	 */
	public static boolean checkCertInCrl(String certnum, int idcrl, int idca) {
		
		// Each CA has its own revoked-lines table, for example idca 12 reads revoline_12. idca is
		// an int, so only digits are concatenated.
		String sql = "select certnum from revoline_"+idca+" where certnum=? and idcrl=?";

		boolean found = false;
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement prestmt = null;
		
		try {
			connection = DBSource.getFrontOfficeConnection();
			prestmt = connection.prepareStatement(sql);
			prestmt.setString(1, certnum);
			prestmt.setInt(2, idcrl);
			resultSet = prestmt.executeQuery();
			
			// One matching row is enough.
			if (resultSet.next()) { // Si résultat, on retourne TRUE
				found = true;
			}
			
		} catch (SQLException e) {
			logger.error("checkCertInCrl revoline_"+idca, e);
			return false;
			
		} finally {
			DBSource.close(resultSet);
			DBSource.close(prestmt);
			DBSource.close(connection);
		}		
		return found;
	}	
	
	

}
