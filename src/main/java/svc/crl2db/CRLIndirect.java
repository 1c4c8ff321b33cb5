package svc.crl2db;

import java.io.FileInputStream;
import java.security.cert.X509CRL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;

/**
 * Donne les informations de la crl indirecte.
 */

public class CRLIndirect {

	/** une connection à la base de données. */
	private Connection aSqlConnection = null;

	private static Logger logger = Logger.getLogger(CRLIndirect.class);
	
	private static final boolean DEBUG = logger.isDebugEnabled();
	/** 
	 * Constructeur d'une classe CRLIndirect.
	 */
	public CRLIndirect()
	{
		// connection front-office
		aSqlConnection = DBSource.getFrontOfficeConnection();
	}


	/** 
	 * Methode de fermeture de la connection.
	 */
	public void close()
	{
	     // fermeture connection sql
	     DBSource.close(aSqlConnection);
	}
	
	public CRLIndirect(Connection _aSqlConnection) {
		this.aSqlConnection = _aSqlConnection;
	}

	public boolean deleteICRL(int idcrl) throws CRLProcessException {
		boolean success = false;
		PreparedStatement sqlStmt = null;
		String sql = "delete icrl where idcrl=?";

		try {
			sqlStmt = aSqlConnection.prepareStatement(sql);
			sqlStmt.setInt(1, idcrl);
			sqlStmt.executeUpdate();
			success = true;
		}

		catch (SQLException e) {
			logger.error("deleteircl", e);
			throw new CRLProcessException("deleteICRL : erreur");
		}

		finally {
			DBSource.close(sqlStmt);
		}

		return success;
	}

	public boolean insertICRL(int idCertIssuer, int idCrlIssuer, int idcrl)
			throws CRLProcessException {

		boolean success = false;
		PreparedStatement sqlStmt = null;
		String sql = "Insert into icrl (idcertissuer, idcrlissuer, idcrl) " + "values (?,?,?)";

		try {
			sqlStmt = aSqlConnection.prepareStatement(sql);

			sqlStmt.setInt(1, idCertIssuer);
			sqlStmt.setInt(2, idCrlIssuer);
			sqlStmt.setInt(3, idcrl);
			sqlStmt.executeUpdate();
			success = true;
		}

		catch (SQLException e) {
			logger.error("insertICRL", e);
			throw new CRLProcessException("insertICRL : erreur");
		}

		finally {
			DBSource.close(sqlStmt);
		}

		return success;
	}

	/**
	 * verifie si une crl existe dans la table icrl si oui retourne l'id du cet
	 * certificat si celui ci existe dans la table sinon 0
	 * 
	 * @param idcrl
	 * @return l'idcertissuer trouve, 0 sinon
	 */
	public int isIndirectCRL(int idcrl) throws CRLProcessException {
		int ret = 0;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			String sql = "select idcertissuer from icrl where idcrl=" + idcrl;
			stmt = aSqlConnection.createStatement();
			rs = stmt.executeQuery(sql);

			if (rs.next()) {
				ret = rs.getInt(1);
			}
		}

		catch (SQLException e) {
			logger.error("isIndirectCRL sql erreur", e);
			throw new CRLProcessException("isIndirectCRL : erreur");
		}

		finally {
			DBSource.close(rs);
			DBSource.close(stmt);
		}

		return ret;
	}

	/**
	 * @param _x509crl
	 * @return true si l'IDP indique une CRL indirecte et que la CRL porte
	 *         l'extension CertificateIssuer
	 */
	public static boolean validExtensionIndirectCRL(X509CRL _x509crl) {
		return (CRLControl.getIssuingDP(_x509crl)[2] && CRLControl
				.hasCertificateIssuer(_x509crl));
	}

	/**
	 * update de l'enregistrement du crl l'indirect dirige vers l'issuer et vers
	 * l'AE
	 * 
	 * @param idCertIssuer
	 * @param idCrlIssuer
	 * @param idcrl
	 * @return true si la mise a jour a ete effectuee
	 * @throws CRLProcessException
	 */
	public boolean updateICRL(int idCertIssuer, int idCrlIssuer, int idcrl)
			throws CRLProcessException {
		boolean success = false;
		PreparedStatement sqlStmt = null;
		String sql = "update ICRL set idcertissuer=?, idcrlissuer=?" + " where idcrl=?";

		try {
			sqlStmt = aSqlConnection.prepareStatement(sql);
			sqlStmt.setInt(1, idCertIssuer);
			sqlStmt.setInt(2, idCrlIssuer);
			sqlStmt.setInt(3, idcrl);
			sqlStmt.executeUpdate();
			success = true;
		}

		catch (SQLException e) {
			logger.error("updateICRL ", e);
			throw new CRLProcessException("updateICRL : erreur");
		}

		finally {
			DBSource.close(sqlStmt);
		}

		return success;
	}

	/**
	 * Module de test des methodes
	 */
	public static void main(String[] args) {

		ClientBasicConfigurator.configure("svc.crl2db");
		System.setProperty("jboss.server.home.dir", "C:/usr/server/jboss-3.2.3/server/default");

		try (FileInputStream in = new FileInputStream(args[0])) {
			X509CRL crl = (X509CRL) LoadX509LargeCRL.getCrl(in);

			boolean isIndirect = validExtensionIndirectCRL(crl);
			logger.info("isIndirect: " + isIndirect);

		} catch (Exception e) {
			logger.error("main", e);
		}
		
	}

}
