package svc.crl2db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * Classe utilitaire de manipulation du message de log sur la table CRL dans la base de données.
 */


public class CRLDbLogMessage {


	private static Logger logger = Logger.getLogger(CRLDbLogMessage.class);

	/** CONSTANTE DE STATUS */
	public static final String STATUS_OK = "T";					// T pour ok
	public static final String STATUS_ERROR = "E";				// E pour error
	public static final String STATUS_IN_PROGRESS = "M";		// M for Marche pour In Progress

	/** CONSTANTE DE MESSAGES */
	private static final String ERROR_MSG_OK = "Terminé";
	private static final String ERROR_MSG_IN_PROGRESS = "En cours";
	
	public static final String ERROR_MSG_FINDER = "Problème sur le CRLfinder";
	public static final String ERROR_MSG_BAD_CRL = "LCR non conforme";	 //erreur applicative
	public static final String ERROR_MSG_INJECTION = "Problème injection";
	public static final String ERROR_MSG_BAD_BV = "LCR non conforme au gabarit PRIS";

	private static void updateDb(String status,String error,int idcrl)
	{
		/** REQUETE SQL */
		String sql = "UPDATE CRL SET CRLSTATUS=?, ERRORMSG=? WHERE IDCRL=?";
		/** objets de travail jdbc. */
		PreparedStatement pstmt = null;
		/** une connection à la base de données. */
		Connection aConnection = DBSource.getBackOfficeConnection();
		
		try
		{
			pstmt = aConnection.prepareStatement(sql);
			pstmt.setString(1, status);
			pstmt.setString(2, error);		
			pstmt.setInt(3, idcrl);		
			pstmt.execute();
			if(logger.isDebugEnabled())
				logger.debug("CRLDbLogMessage idcrl:" + idcrl+"/"+status+"/"+error);
		}
		catch(SQLException e)
		{
			logger.error("updateDb",e);
		}
		finally
		{
			DBSource.close(pstmt);
			DBSource.close(aConnection);
		}
	}
	
	/** @param idcrl identifiant de la crl.
	 *  @param error constante de message à insérer dans la base de données. */	
	public static void setError(int idcrl, String error)
	{
		updateDb(STATUS_ERROR,error,idcrl);
	}

	/** @param idcrl identifiant de la crl. */	
	public static void setOK(int idcrl)
	{
		updateDb(STATUS_OK,ERROR_MSG_OK,idcrl);
	}

	/** @param idcrl identifiant de la crl. */	
	public static void setInProgress(int idcrl)
	{
		updateDb(STATUS_IN_PROGRESS,ERROR_MSG_IN_PROGRESS,idcrl);
	}

}
