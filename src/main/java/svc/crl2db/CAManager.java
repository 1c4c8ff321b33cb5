/*
 * Maintains the ca and hashca tables of a database. putCA takes a CA certificate and computes
 * base64 SHA1 and MD5 digests of its subject name and public key. It refuses the certificate when
 * the SHA1 pair is already in hashca; otherwise it inserts one ca row under the next id and two
 * hashca rows pointing to it. Other methods update a CA's status or larstatus, map ids between CAs
 * and CRL publishers, or read the stored DER bytes back into an X509Certificate by idca or by
 * lowercased dn. Instance methods share one connection, while the static helpers take or open
 * their own.
 */
package svc.crl2db;

import codec.Base64;
import codec.asn1.ASN1Exception;
import codec.ocsp.CertID;
import codec.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

import sun.security.util.DerInputStream;

import svc.common.modeles.db.Ca;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;

/**
 * Fonctions utiles dans la gestion de la table des CA : ajout d'une entree,
 * mise a jour d'un statut, lecture des certificats.
 */
public class CAManager {

	/**
	 * Shared by every instance method; close() releases it whichever constructor supplied it, so a
	 * caller that passed its own connection keeps it only by not calling close().
	 */
	private Connection aSqlConnection = null;

	private static Logger logger = Logger.getLogger(CAManager.class);
	/**
	 * Read once when the class loads, so a later change of log level does not switch the
	 * DEBUG-guarded calls on or off.
	 */
	private static final boolean DEBUG = logger.isDebugEnabled();

	/**
	 * Opens a front office connection that this object then holds until close() is called.
	 */
	public CAManager() {
		aSqlConnection = DBSource.getFrontOfficeConnection();
	}

	public void close() {
		DBSource.close(aSqlConnection);
	}

	public CAManager(Connection _aSqlConnection) {
		aSqlConnection = _aSqlConnection;
	}

	/**
	 * Returns the idca of the first hashca row matching the base64 key digest, name digest and
	 * algorithm label, or 0 when none matches, so callers test for a value above 0. The order here
	 * is key then name, the reverse of insertHashCA.
	 */
	protected static int isCAExist(Connection aSqlConnection, String pk, String dn, String algo) throws CAProcessException {
		PreparedStatement aStatement = null;
		ResultSet aResultSet = null;
		int idca = 0;
		try {
			aStatement = aSqlConnection.prepareStatement("select idca from hashca where hpk=? and hdn=? and algo=?");
			aStatement.setString(1, pk);
			aStatement.setString(2, dn);
			aStatement.setString(3, algo);
			aResultSet = aStatement.executeQuery();
			if (aResultSet.next()) {
				idca = aResultSet.getInt(1);
			}
		} catch (SQLException e) {
			logger.error("isCAExist", e);
			throw new CAProcessException("erreur dans isCAExist()");
		} finally {
			DBSource.close(aResultSet);
			DBSource.close(aStatement);
		}
		return idca;
	}

	/**
	 * Exact match on ca.dn; putCA stores dn lowercased, so callers lowercase the dn first, as
	 * getCaID does. Returns 0 when absent.
	 */
	protected static int isCAExist(Connection aSqlConnection, String dn) throws CAProcessException {
		PreparedStatement aStatement = null;
		ResultSet aResultSet = null;
		int idca = 0;
		try {
			aStatement = aSqlConnection.prepareStatement("select idca from ca where dn=?");
			aStatement.setString(1, dn);
			aResultSet = aStatement.executeQuery();
			if (aResultSet.next()) {
				idca = aResultSet.getInt(1);
			}
		} catch (SQLException e) {
			logger.error("isCAExist", e);
			throw new CAProcessException("erreur dans isCAExist()");
		} finally {
			DBSource.close(aResultSet);
			DBSource.close(aStatement);
		}
		return idca;
	}

	/**
	 * Allocates the new idca as the last idca read from all ca rows ordered by idca, plus one. For
	 * example, ids 1, 2, 5 give 6, and an empty table gives 1. Inserts the row and returns that
	 * id. A null dateDeb or dateFin throws NullPointerException rather than CAProcessException.
	 */
	protected int insertCA(String dn, byte[] data, String status, int idpol, Date dateDeb, Date dateFin, String num,
			boolean auto, boolean crlPublisher, String oidPC) throws CAProcessException {
		int result = 0;
		Statement statement = null;
		ResultSet resultSet = null;
		PreparedStatement preparedStatement = null;
		try {
			statement = aSqlConnection.createStatement();
			resultSet = statement.executeQuery("select * from ca order by idca");
			while (resultSet.next()) {
				// Column 1 of select * is taken as idca, so this relies on idca being the table's
				// first column.
				result = resultSet.getInt(1);
			}
			++result;
			preparedStatement = aSqlConnection
					.prepareStatement("Insert into ca (idca, dn, status, larstatus, larlastupdate, begindate, enddate, certnum, data, idpol, root, trustable, iscrlpublisher, oidpc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			preparedStatement.setInt(1, result);
			preparedStatement.setString(2, dn);
			preparedStatement.setString(3, status);
			// par defaut le statut de revocation est encore "vivant"
			preparedStatement.setString(4, "V");
			Date now = new Date();
			preparedStatement.setTimestamp(5, new Timestamp(now.getTime()));
			preparedStatement.setTimestamp(6, new Timestamp(dateDeb.getTime()));
			preparedStatement.setTimestamp(7, new Timestamp(dateFin.getTime()));
			preparedStatement.setString(8, num);
			preparedStatement.setBytes(9, data);
			preparedStatement.setInt(10, idpol);
			// A self-signed CA gets Y for both root and trustable; any other CA gets N.
			String rooted = "N";
			if (auto) {
				rooted = "Y";
			}
			preparedStatement.setString(11, rooted);
			// trustable prend la meme valeur que root
			preparedStatement.setString(12, rooted);
			if(crlPublisher) {
				preparedStatement.setString(13, "Y");
			} else {
				preparedStatement.setString(13, "N");
			}
			preparedStatement.setString(14,  oidPC);

			preparedStatement.executeUpdate();            
		} catch (SQLException e) {
			logger.error("insertCA", e);
			throw new CAProcessException("erreur dans insertCA()");
		} finally {
			DBSource.close(preparedStatement);
			DBSource.close(resultSet);
			DBSource.close(statement);
		}
		return result;
	}

	/**
	 * Returns true whenever it returns at all, because any SQL failure throws instead.
	 */
	protected boolean insertHashCA(int idca, String dn, String pk, String algo) throws CAProcessException {
		boolean result = false;
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = aSqlConnection.prepareStatement("Insert into hashca (idca, hdn, hpk, algo) values (?,?,?,?)");
			preparedStatement.setInt(1, idca);
			preparedStatement.setString(2, dn);
			preparedStatement.setString(3, pk);
			preparedStatement.setString(4, algo);
			preparedStatement.executeUpdate();
			result = true;
		} catch (SQLException e) {
			logger.error("insertHashCA", e);
			throw new CAProcessException("erreur dans insertHashCA()");
		} finally {
			DBSource.close(preparedStatement);
		}
		return result;
	}

	/**
	 * methode qui verifie si une AC est presente dans la base, si non, l'insere.
	 * 
	 * @param cert
	 * @param idpol
	 * @param OidPC
	 * @return la CA inseree
	 * @throws CAProcessException si la CA existe deja ou en cas d'erreur
	 */
	public synchronized Ca putCA(X509Certificate cert, int idpol, String OidPC) throws CAProcessException {
		// recuperer le dn
		String dn = cert.getSubjectDN().toString().toLowerCase();
		// The method is synchronized on this instance, which serializes the max-plus-one id
		// allocation in insertCA only among callers sharing the same CAManager.
		logger.debug("creation d'AC avec le dn=" + dn);

		// Each array holds the name digest at index 0 and the key digest at index 1, which is why
		// the isCAExist call below passes index 1 before index 0.
		String[] hashSHA1 = hashNameAndKey(cert, "SHA1");
		String[] hashMD5 = hashNameAndKey(cert, "MD5");
		int idca = 0;
		Ca ca = new Ca();
		
		ca.setDn(dn);
		ca.setOidPC(OidPC);
		try {
			// Duplicates are judged on the SHA1 pair alone; the MD5 digests are not looked up.
			int result = isCAExist(this.aSqlConnection, hashSHA1[1], hashSHA1[0], "SHA1");
			if (result > 0) {
				if (DEBUG) {
					logger.debug("CA existe deja, dn= '" + dn + "'");
				}
				throw new CAProcessException("CA existe deja, dn= '" + dn + "'", CAProcessException.ERROR_CA_ALREADY_EXIST);
			}
			/*
			 * si non il faut mettre à jour ca
			 */
			if (DEBUG) {
				logger.debug("insertion CA ...");
			}
			// une auto signation si dn == issuerdn
			boolean auto = dn.equalsIgnoreCase(cert.getIssuerDN().toString());
			// Under the standard X509Certificate contract getBasicConstraints returns -1 when the
			// certificate is not marked as a CA, and such an entry is stored with iscrlpublisher
			// Y.
			boolean crlPublisher = (cert.getBasicConstraints() == -1);
			idca = insertCA(dn, cert.getEncoded(), "A", idpol, cert.getNotBefore(), cert.getNotAfter(), cert
					.getSerialNumber().toString(), auto, crlPublisher, OidPC);
			
			// The returned Ca carries the new id even if a later hashca insert throws; each insert
			// is its own statement, and nothing here removes the ca row in that case.
			ca.setIdca(idca);
			/*
			 * maj okay et recuperation de l'id de la ac
			 */
			if (idca > 0) {
				if (DEBUG) {
					logger.debug("insertion hashca algo=" + "SHA1" + " ...");
				}
				// on fait le sha1
				insertHashCA(idca, hashSHA1[0], hashSHA1[1], "SHA1");
				if (DEBUG) {
					logger.debug("insertion hashca algo=" + "MD5" + " ...");
				}
				// on fait le md5
				insertHashCA(idca, hashMD5[0], hashMD5[1], "MD5");
			}
			if (DEBUG) {
				logger.debug("nouvelle AC (" + dn + ") inseree dans la base");
			}

		} catch (CertificateEncodingException e) {
			logger.error("CAManager.putCA()", e);
			throw new CAProcessException("erreur dans putCA()");
		} 
		return ca;
	}

	/**
	 * Returns {base64 name digest, base64 key digest} for the given algorithm, built with the same
	 * CertID digest helpers that an OCSP issuer hash uses, so getIssuerCaIdfromHashCATable can
	 * later match the stored values. Unknown algorithms and encoding errors become
	 * CAProcessException.
	 */
	protected String[] hashNameAndKey(X509Certificate aCACert, String algo) throws CAProcessException {
		String[] result = new String[2];
		try {
			// lecture du TBSCertificate, resultat non utilise
			try {
				byte[] encodedTBSC = aCACert.getEncoded();
				DerInputStream certIn = new DerInputStream(encodedTBSC);
				DerInputStream tbsIn = certIn.getSequence(3)[0].data;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The name digest is taken over the subject principal, so hashca identifies this
			// certificate as the issuer of the certificates it signs.
			byte[] digesteddn = CertID.digestName(aCACert.getSubjectX500Principal(), algo);
			result[0] = new String(Base64.encode(digesteddn));
			if (DEBUG) {
				logger.debug(algo + ": digest DN =" + digesteddn.length + " bytes");
			}

			byte[] digestedpk = CertID.digestPK(aCACert.getPublicKey(), algo);
			result[1] = new String(Base64.encode(digestedpk));
			if (DEBUG) {
				logger.debug(algo + ": digest Cle =" + digestedpk.length + " bytes");
			}
		} catch (NoSuchAlgorithmException e) {
			logger.error("hashNameAndKey()", e);
			throw new CAProcessException("erreur dans hashNameAndKey()");
		} catch (ASN1Exception e) {
			logger.error("hashNameAndKey()", e);
			throw new CAProcessException("erreur dans hashNameAndKey()");
		} catch (IOException e) {
			logger.error("hashNameAndKey()", e);
			throw new CAProcessException("erreur dans hashNameAndKey()");
		}
		return result;
	}

	/**
	 * methode qui met a jour le statut d'une CA, dans la table ca
	 * 
	 * @param idca
	 * @param status
	 * @return true si mise a jour OK
	 * @throws CAProcessException si la CA n'existe pas ou en cas d'erreur
	 */
	public boolean updateStatusCA(int idca, String status) throws CAProcessException {
		boolean result = false;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		Statement statement = null;
		try {
			// Checks first that the row exists, so a missing idca raises CAProcessException
			// instead of quietly updating zero rows. That exception is not caught below and leaves
			// only after the finally block closes the resources.
			StringBuffer query = new StringBuffer("select dn from ca");
			query.append(" where idca=").append(idca);

			statement = aSqlConnection.createStatement();
			resultSet = statement.executeQuery(query.toString());
			if (!resultSet.next()) {
				throw new CAProcessException("CA non existe, id= " + idca);
			}
			preparedStatement = aSqlConnection.prepareStatement("Update ca set status=? where idca=?");
			preparedStatement.setString(1, status);
			preparedStatement.setInt(2, idca);
			preparedStatement.executeUpdate();
			result = true;
		} catch (SQLException e) {
			logger.error("Erreur maj statut ca", e);
			throw new CAProcessException("erreur dans updateStatusCA()");
		} finally {
			DBSource.close(preparedStatement);
			DBSource.close(resultSet);
			DBSource.close(statement);
		}
		return result;
	}

	/**
	 * Parses DER bytes. Returns null for null input or for bytes that fail to parse (the failure
	 * is logged), so callers cannot tell an absent CA from an unreadable one.
	 */
	public static X509Certificate generateX509FromBytes(byte[] content) {
		X509Certificate certRet = null;
		if (content != null) {
			ByteArrayInputStream certBis = new ByteArrayInputStream(content);
			try {
				certRet = new X509Certificate(certBis);
			} catch (CertificateException e) {
				logger.error("generateX509FromBytes", e);
			}
		}
		return certRet;
	}

	/**
	 * Get a X509Certificate that match the idca passed in argument
	 * 
	 * @param con
	 * @param idca
	 * @return X509Certificate cCA, null if not found
	 */
	public static X509Certificate getCertificateCA(Connection con, int idca) {
		// An SQL error is only logged, and content stays null, so the result is null just as for a
		// missing row.
		PreparedStatement preparedStatement = null;
		String query = "select data from ca where idca = ?";
		byte[] content = null;
		ResultSet resultSet = null;
		try {
			preparedStatement = con.prepareStatement(query);
			preparedStatement.setInt(1, idca);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				content = resultSet.getBytes("data");
			}

		} catch (SQLException e) {
			logger.error("getCertificateCA", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(preparedStatement);
		}
		return generateX509FromBytes(content);
	}

	/**
	 * Get a X509Certificate that match the dnca passed in argument
	 * 
	 * @param con
	 * @param dnca
	 * @return X509Certificate cCA, null if not found
	 */
	public static X509Certificate getCertificateCA(Connection con, String dnca) {
		// dnca must equal the stored dn exactly, so it is passed lowercased, as
		// getCACertificateFromDB does.
		PreparedStatement preparedStatement = null;
		// seules les AC avec iscrlpublisher='N' sont retenues
		String query="select data,iscrlpublisher from ca where dn = ? and iscrlpublisher='N'";
		
		byte[] content = null;
		ResultSet resultSet = null;
		try {
			preparedStatement = con.prepareStatement(query);
			preparedStatement.setString(1, dnca);
			if(dnca != null)
				logger.debug("valeur de dnca" + dnca);
			else
				logger.debug("getCertificateCA : dnca est nul");
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				Blob blob = resultSet.getBlob("data");
				byte[] dataBytes = resultSet.getBytes("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    
		        // Copies the blob stream in 4096-byte chunks until read returns -1; content comes
		        // from this copy, not from the getBytes value.
		        byte[] buf = new byte[4096];
		        InputStream in = blob.getBinaryStream();
		        int n = 0;
		        while  ((n=in.read(buf))>=0)
		        {
		           baos.write(buf, 0, n);
		        }
		        in.close();
		        content = baos.toByteArray();
		        logger.debug("le avec getBlob  " + new String(content));
		        logger.debug("le avec getBytes  " + new String(dataBytes));
			}

		} catch (SQLException e) {
			logger.error("getCertificateCA", e);
		} catch (IOException e) {
			logger.error("getCertificateCA", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(preparedStatement);
		}
		return generateX509FromBytes(content);
	}

	/**
	 * Get the value of hascrlpublisher in DB for the CA whose idca is passed in argument
	 * 
	 * @param idCA
	 * @return int hascrlPublisher, -1 if absent
	 */

	public int hasCrlPublisher(int idCA) {
		// Returns the stored hascrlpublisher id. A stored 0, or an SQL NULL that getInt reads as
		// 0, maps to -1, the same value as for no row or an SQL error, so only a positive result
		// names a publisher.
		PreparedStatement preparedStatement = null;
		String query = "select hascrlpublisher from ca where idca = ?";
		ResultSet resultSet = null;
		int result = -1;

		try {
			preparedStatement = this.aSqlConnection.prepareStatement(query);
			preparedStatement.setInt(1, idCA);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				result = resultSet.getInt("hascrlpublisher");
				if (result == 0)
					result = -1;
			}

		} catch (SQLException e) {
			logger.error("hasCrlpublisher", e);
		} finally {
			DBSource.close(resultSet);
			DBSource.close(preparedStatement);
		}
		return result;
	}

	
	/**
	 * Get the value of the idca of the CA associated to this CRL publisher
	 * 
	 * @param crlPublisherId
	 * @return int idca, -1 if absent
	 */
	
	public int giveAssociatedCAfromCrlPublisher(int crlPublisherId) {
		// Reverse of hasCrlPublisher: takes the first ca row whose hascrlpublisher equals the
		// given id. Both 0 and absence give -1, and the return in the catch still runs the finally
		// block first.
		PreparedStatement preparedStatement = null;
		String query = "select idca from ca where hascrlpublisher = ?";
		ResultSet resultSet = null;
		int result = -1;
		try {
			preparedStatement = this.aSqlConnection.prepareStatement(query);
			preparedStatement.setInt(1, crlPublisherId);
			resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {
				result = resultSet.getInt("idca");
				if (result == 0)
					result = -1;
			}
		} catch (SQLException e) {
			logger.error("associatedCAfromCrlPublisher", e);
			return result;
		} finally {
			DBSource.close(resultSet);
			DBSource.close(preparedStatement);
		}
		return result;
	}

	
	//les methodes qui suivent constituent un version littérale
	//des méthodes ci dessus.
	public static X509Certificate getCACertificateFromDB(String dnca) {
		 // Opens and closes its own front office connection per call; a null dnca throws
		 // NullPointerException from toLowerCase.
		 X509Certificate ret = null;
		 Connection con = null;
		 con =  DBSource.getFrontOfficeConnection();
		 ret = getCertificateCA (con ,dnca.toLowerCase());
		 DBSource.close(con);
		 return ret;
	 }
	
	/**
	 * Returns the idca as text, or null when the dn is absent or the lookup fails.
	 */
	public static String getCaID(String dnca) {
		 Connection con = null;
		 int value = 0;
		 String idca = null;
		try {
			con = DBSource.getFrontOfficeConnection();
			value = isCAExist(con, dnca.toLowerCase());
			if (value > 0 )
				idca = String.valueOf(value);
		} catch (CAProcessException e) {
			logger.error("getCaID", e);
		}finally {
			DBSource.close(con);
		}
		 return idca;
	 }

	/**
	 * Marks revocation status R, replacing the V that insertCA writes at creation.
	 */
	public boolean setRevokedLarStatusCA(int idca) {
		return updateLarStatusCA(idca, "R");
	}

	/**
	 * Returns false instead of throwing on SQL errors. larlastupdate comes from the database's
	 * sysdate here, whereas insertCA uses the Java clock.
	 */
	protected boolean updateLarStatusCA(int idca, String status) {
		boolean result = true;
		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = aSqlConnection
					.prepareStatement("Update ca set larstatus=? , larlastupdate=sysdate where idca=?");
			preparedStatement.setString(1, status);
			preparedStatement.setInt(2, idca);
			preparedStatement.executeUpdate();
		} catch (SQLException e) {
			logger.error("Erreur maj larstatus ca", e);
			result = false;
		} finally {
			DBSource.close(preparedStatement);
		}
		return result;
	}
	/**
	 * Get the IDCA of the issuer identified by the hashes of the CertID, from the hashca table.
	 * Return "" if no matching CA is found.
	 * @param certId
	 * @return idca issuer 
	 */
	public static String  getIssuerCaIdfromHashCATable(CertID certId) {
		// Encodes the CertID hashes in base64 as hashNameAndKey stored them, and upper-cases the
		// algorithm name before comparing it with the labels putCA writes. Returns an empty string
		// when no CA matches or the lookup fails.
		String result="";
		String  pk = Base64.encode(certId.getIssuerKeyHash());
		String  dn = Base64.encode(certId.getIssuerNameHash());
		String algo = certId.getHashAlgorithm().toUpperCase();
		Connection con = null;
		int value = 0;
		try {
			con = DBSource.getFrontOfficeConnection();
			value = isCAExist(con, pk , dn , algo);

			if (value > 0 )
				result = String.valueOf(value);
		} catch (CAProcessException e) {
			logger.error("getCaIdfromCertID", e);
		}finally {
			DBSource.close(con);
		}
		 return result;
	}
	/**
	 * methode main de l'installation d'une AC.
	 *  
	 * @param args chemin du certificat de l'AC
	 */
	public static void main(String[] args) {
		// Installs the certificate file named by args[0] under idpol 1 with an empty policy OID,
		// on a back office connection. Every failure, including a missing argument or an already
		// existing CA, is only logged.
		ClientBasicConfigurator.configure(CAManager.class);
		Connection conn = null;
		try (FileInputStream certIn = new FileInputStream(args[0])) {
			X509Certificate cert = new X509Certificate(certIn);
			conn = DBSource.getBackOfficeConnection();
			new CAManager(conn).putCA(cert, 1, "");
		} catch (Exception e) {
			logger.error("main", e);
		} finally {
			DBSource.close(conn);
		}
	}
}
