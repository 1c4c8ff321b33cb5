package svc.crl2db;

import codec.asn1.ASN1Integer;
import codec.util.UTIL;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.commons.lang.NumberUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;

import svc.common.environment.Environment;
import svc.common.largecrl.asn1.x509.CertificateList;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.largecrl.asn1.x509.TBSCertList;
import svc.common.largecrl.asn1.x509.X509LargeCRLObject;
import svc.common.largecrl.io.MemoryInputStream;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;
import svc.vercac.ACPathVerifier;

public final class CRLControl {

	private static Logger logger = Logger.getLogger(CRLControl.class);

	private static final boolean DEBUG = logger.isDebugEnabled();

	public static final String OID_FRESHESTCRL = "2.5.29.46";
	
	private CRLControl() {
	}

	/**
	 * Verifie que le champ idcrltype qui etait dans la table de configuration
	 * est bien conforme au CRL.
	 * 
	 * @param x509crl
	 * @param _crlTypeConf
	 *          type de CRL qui etait indique dans la table de configuration
	 * @return true ou vrai si le CRL match le type de la table de configuration
	 */
	public static boolean checkTypeCRL(X509CRL x509crl, String _crlTypeConf) {
		boolean matchType = false;

		if (DEBUG) {
			logger.debug("debut methode checkTypeCRL");
		}

		// extension deltaCRLIndicator, presente si c'est un delta
		byte[] deltaIndicatorExtBytes = x509crl.getExtensionValue(X509Extensions.DeltaCRLIndicator.getId());
		// on verifie que si c'est un partitionned il y a bien critExt issuingDP
		byte[] issuingDPExtBytes = x509crl.getExtensionValue(X509Extensions.IssuingDistributionPoint.getId());

		if (_crlTypeConf.equals("P")) {
			// Si doit etre une partitionned, il faut une extension issuingDp
			if (issuingDPExtBytes != null) {
				matchType = true;
			}
		}

		if (_crlTypeConf.equals("D")) {
			// Si c'est un delta, il faut avoir l'extension deltaCRLIndicator sinon
			// false
			if (deltaIndicatorExtBytes != null) {

				if (x509crl.getExtensionValue(OID_FRESHESTCRL) != null) {
					// normalement s'il y a un critical extension deltaCRLindicator il ne
					// peut
					// pas avoir lextension freshest
					matchType = false;
				}

				else {
					matchType = true;
				}
			}

			else {
				matchType = false;
			}
		}

		// On verifie le type total
		if (_crlTypeConf.equals("C")) {
			if (deltaIndicatorExtBytes != null) {
				matchType = false; // c'est un CRL delta
			}

			else {
				// si c'est une partionnned par motifs, elle ne convient pas.
				// si c'est un relativ CRL il faut pas de IDP
				if (issuingDPExtBytes != null) {
					boolean[] resultIDP = getIssuingDP(x509crl);

					// resultIDP[3] : onlySomeReasons present => partitionned
					matchType = !resultIDP[3];
				}

				else {
					matchType = true; // c'est un relativ valide
				}
			}
		}

		if (DEBUG) {
			logger.debug("fin methode checkTypeCRL");
		}

		return matchType;
	}

	/**
	 * Verification de la signature de la CRL par le certificat de l'AE.
	 */
	public static boolean verifySignatureCRL(X509CRL _x509crl, int _idAE) {
		boolean signatureConforme = false; // retour par defaut
		X509Certificate aeCertificate = null;
		Connection aConnection = null;

		if (DEBUG) {
			logger.debug("debut methode verifySignatureCRL");
		}

		// Recuperation du certificat de l'AE
		aConnection = DBSource.getFrontOfficeConnection();
		aeCertificate = CAManager.getCertificateCA(aConnection, _idAE);
		DBSource.close(aConnection);

		if (aeCertificate == null) {
			// TODO evaluer l'interet de mettre une trap
			return signatureConforme;
		}

		String CADN = aeCertificate.getSubjectDN().toString();

		try {
			_x509crl.verify(aeCertificate.getPublicKey());
			signatureConforme = true;
		}

		catch (InvalidKeyException e) {
			signatureConforme = false;
			logger.error("verifySignatureCRL", e);
		}

		catch (CRLException e) {
			signatureConforme = false;
			logger.error("verifySignatureCRL", e);
		}

		catch (NoSuchAlgorithmException e) {
			SnmpTrapper st = new SnmpTrapper();
			st.trap("CRLProcess", "processnosignaturealgorithm", 1, String
					.valueOf(_idAE), CADN);
			signatureConforme = false;
			logger.error("verifySignatureCRL", e);
		}

		catch (NoSuchProviderException e) {
			signatureConforme = false;
			logger.error("verifySignatureCRL", e);
		}

		catch (SignatureException e) {
			signatureConforme = false;
			logger.error("verifySignatureCRL", e);
		}

		finally {
			if (!signatureConforme) {
				SnmpTrapper st = new SnmpTrapper();
				st.trap("CRLProcess", "processbadsignature", 1, String.valueOf(_idAE),
						CADN);
			}
		}

		if (DEBUG) {
			logger.debug("fin methode verifySignatureCRL");
		}

		return signatureConforme;
	}

	/**
	 * Verifie la version de la CRL.
	 * 
	 * @param _x509crl
	 * @param _crlVersion
	 *          Version de la CRL telle qu'elle etait indiquee dans la
	 *          configuration
	 */
	public static boolean checkVersionCRL(X509CRL _x509crl, String _crlVersion) {
		boolean match = false;
		String version = null;

		if (DEBUG) {
			logger.debug("debut methode checkVersionCRL");
		}

		switch (_x509crl.getVersion()) {
			case 1:
				version = "V1";
				break;
			case 3:
				version = "V3";
				// pas de break : poursuit sur V2
			case 2:
				version = "V2";
				break;
			default:
				version = "V1";
				break;
		}

		match = version.equalsIgnoreCase(_crlVersion);

		if (DEBUG) {
			logger.debug("fin methode checkVersionCRL");
		}

		return match;
	}

	/**
	 * Methode permettant de recuperer le crlnumber de la CRL stockee dans la base
	 * de donnees.
	 * 
	 * @return Le crl number ou null si le crlnumber n'est pas initialise
	 * @throws CRLProcessException
	 *           dans le cas ou le champ n'est pas dans la base
	 */
	private static BigInteger getCRLNumberFromDB(Connection aConnection, int idCrl)
			throws CRLProcessException {
		PreparedStatement pstmt = null;
		String sql = "select crlnum from crl where idcrl = ?";
		String crlNum = null;
		ResultSet rs = null;
		BigInteger crlNumber = null;

		try {
			pstmt = aConnection.prepareStatement(sql);
			pstmt.setInt(1, idCrl);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				crlNum = rs.getString("crlnum");
			}

			if (crlNum != null) {
				crlNumber = NumberUtils.createBigInteger(crlNum); // creation de l'objet
				// BigInteger avec la
				// valeur de crlnum
			}
		}

		catch (SQLException e) {
			logger.error("impossible d'obtenir le crl number", e);
			throw new CRLProcessException("impossible d'obtenir le crl number");
		}

		finally {
			DBSource.close(rs);
			DBSource.close(pstmt);
		}

		return crlNumber;
	}

	/**
	 * Verifie que le CRL number est bien superieur au CRL number precedent ou que
	 * ce n'est pas la premier CRL pour cet AE.
	 * 
	 * @param _x509crl
	 * @param _idAE
	 * @return true si ok.
	 */
	public static boolean verifyCRLNumber(X509CRL _x509crl, int _idAE) {
		BigInteger crlNumberPrec = null;
		BigInteger crlNumberCurrent = null;
		Connection aConnection = null;

		try {
			// Recuperation du CRLNum precedent
			aConnection = DBSource.getFrontOfficeConnection();
			crlNumberPrec = getCRLNumberFromDB(aConnection, _idAE);

			// fermeture connection SQL
			DBSource.close(aConnection);

			if (crlNumberPrec == null) {
				return true; // premier CRL pour cet AE => PAS de test de numerotation
			}

			crlNumberCurrent = getBigIntegerExtension(_x509crl, X509Extensions.CRLNumber.getId());

			if (crlNumberCurrent.equals(new BigInteger("0"))|| (crlNumberCurrent.compareTo(crlNumberPrec) > 0)) {
				return true;
			}

			else {
				return false;
			}
		}

		catch (CRLProcessException e) { // levee par getCRLNumberFromDB
			DBSource.close(aConnection);
			return false;
		}
	}

	/**
	 * @param _x509crl
	 * @param _oid
	 * @return la valeur de l'extension embarquant un BigInteger
	 */
	public static BigInteger getBigIntegerExtension(X509CRL _x509crl, String _oid) {
		BigInteger out = new BigInteger("0");

		logger.debug("debut getBigIntegerExtension");

		try {
			if (_x509crl.getVersion() > 1) { // pas d'extension pour une CRL v 1

				byte[] bsi = _x509crl.getExtensionValue(_oid);

				if (bsi != null) {
					out = ((ASN1Integer) UTIL.getX509Entension(_oid, false, bsi).getValue())
							.getBigInteger();
				}
			}

			if (DEBUG) {
				logger.debug("Extension value: " + out);
			}
		}

		catch (Exception e) {
			logger.error("getBigIntegerExtension", e);
		}

		return out;
	}

	/**
	 * Methode permettant de verifier que le chemin de certificats path d'un AE
	 * pour lequel on recoit un CRL est valide.
	 * 
	 * @param _idAE
	 * @return true si l'AE est de confiance ou si son chemin est valide
	 */
	public static boolean verifyPathIssuer(int _idAE) {
		boolean goodPath = true; // par defaut
		Connection aConnection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "select trustable from ca where idca = ?";
		String trustable = "N";

		try {
			aConnection = DBSource.getBackOfficeConnection();
			pstmt = aConnection.prepareStatement(sql);
			pstmt.setInt(1, _idAE);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				trustable = rs.getString("trustable");
			}
		}

		catch (SQLException e) {
			logger.error("impossible d'obtenir le champ trustable de AC", e);
		}

		finally {
			DBSource.close(rs);
			DBSource.close(pstmt);
			DBSource.close(aConnection);
		}

		logger.debug("trustable: " + trustable);

		if (trustable.equalsIgnoreCase("N")) { // CRL d'une AE, verification du path
			CAManager acManager = new CAManager();
			int idACAE = acManager.giveAssociatedCAfromCrlPublisher(_idAE);
			acManager.close();

			String idTrustDomain = Environment.getInstance().getIdTrustdomSvc();
			String idSvcVercac = Environment.getInstance().getIdPvSvcVercac();
			int crlLevel = 1;

			if (idACAE != -1) {
				goodPath = ACPathVerifier.isAcPathValidForAcCert(String.valueOf(idACAE),
						idSvcVercac, crlLevel, idTrustDomain);
			}

			else { // dans le cas exceptionnel ou il n'y a pas de CRLpublisher associe
				goodPath = ACPathVerifier.isAcPathValidForAcCert(String.valueOf(_idAE),
						idSvcVercac, crlLevel, idTrustDomain);
			}
		}

		return goodPath;
	}

	/**
	 * On genere une CertificateList directement pour eviter une creation de
	 * CertificateList ou CertificateListLarge dans chaque methode independamment
	 */
	public static CertificateList generateCertificateList(X509CRL container) {
		CertificateList crl = null;

		try {
			if (container instanceof X509LargeCRLObject) {
				crl = ((X509LargeCRLObject) container).getCertificateList();
			}

			else { // X509CRLObject
				crl = new CertificateList(new MemoryInputStream(container.getEncoded()));
			}
		}

		catch (CRLException e) {
			logger.error("generateCertificateList", e);
		}

		catch (IOException e) {
			logger.error("generateCertificateList", e);
		}

		return crl;
	}

	/**
	 * @param container
	 * @return Si la CRL n'a pas l'extension ISSUING-DISTRIBUTION-POINT on
	 *         retourne false pour tout Sinon, on retourne true pour chaque
	 *         proprietes contenues dans l'extension.
	 */
	public static boolean[] getIssuingDP(X509CRL container) {
		CertificateList crl = generateCertificateList(container);

		boolean idp[] = {false, false, false, false, false};
		if (container.getExtensionValue(X509Extensions.IssuingDistributionPoint
				.getId()) != null) {
			idp = getIssuingDP(crl);
		}

		return idp;
	}

	/**
	 * @param crl
	 * @return Si la CRL n'a pas l'extension ISSUING-DISTRIBUTION-POINT on
	 *         retourne false pour tout Sinon, on retourne true pour chaque
	 *         proprietes contenues dans l'extension.
	 */
	public static boolean[] getIssuingDP(CertificateList crl) {
		boolean[] idp = new boolean[5];

		for (int i = 0; i < idp.length; ++i) {
			idp[i] = false;
		}

		X509Extension ext = crl.getTBSCertList().getExtensions().getExtension(
				X509Extensions.IssuingDistributionPoint);

		if (ext != null) {
			byte[] extOctets = ext.getValue().getOctets();

			ByteArrayInputStream extensionStrIn = new ByteArrayInputStream(extOctets);
			DERInputStream extDerIn = new DERInputStream(extensionStrIn);
			ASN1Sequence seq = null;

			try {
				seq = (ASN1Sequence) extDerIn.readObject();

				for (int i = 0; i != seq.size(); i++) {
					ASN1TaggedObject o = (ASN1TaggedObject) seq.getObjectAt(i);

					switch (o.getTagNo()) {
						case 0:

							// ici c'est le distributionPoint
							break;
						case 1:
							idp[0] = DERBoolean.getInstance(o, false).isTrue(); // onlyContainsUserCerts
							break;
						case 2:
							idp[1] = DERBoolean.getInstance(o, false).isTrue(); // onlyContainsCACerts
							break;
						case 3:
							DERBitString reasons = DERBitString.getInstance(o, false);
							if (reasons != null) {
								idp[3] = true; // onlySomeReasons
							}
							break;
						case 4:
							idp[2] = DERBoolean.getInstance(o, false).isTrue(); // indirectCRL
							break;
						case 5:
							idp[4] = DERBoolean.getInstance(o, false).isTrue(); // onlyContainsAttributeCerts
							break;
						default:
							throw new IllegalArgumentException(
									"unknown tag in IssuingDistributionPoint");
					}
				}

			}
			
			catch (IOException e) {
				logger.error("getIssuingDP", e);
			}

			catch (IllegalArgumentException e) {
				logger.error("getIssuingDP", e);
			}
		}

		return idp;
	}

	/**
	 * @param container
	 * @return Si la CRL n'est pas une V1 on retourne true si sa premiere entree
	 *         possede l'extension ExtCertificateIssuer et aussi si elle n'a pas
	 *         d'entree
	 */
	public static boolean hasCertificateIssuer(X509CRL container) {
		CertificateList crl = generateCertificateList(container);

		boolean certificateThirdParty = false;

		if (container.getVersion() > 1) {
			certificateThirdParty = hasCertificateIssuer(crl);
		}

		return certificateThirdParty;
	}

	public static boolean hasCertificateIssuer(CertificateList crl) {
		boolean certificateIssuer = false;
		TBSCertList tbsCertList = crl.getTBSCertList();
		Iterator revoked = tbsCertList.getIteratorOnRevokedCertificates();

		if (tbsCertList.isCrlEmpty()) {
			return true; // une CRL vide peut referencer n'importe CA
		}

		else if (!tbsCertList.isCrlEmpty()) {
			X509CRLEntry entry = (X509CRLEntry) revoked.next();

			// TODO checker si l'extension est CRITIQUE
			if (entry.getExtensionValue(X509Extensions.CertificateIssuer.getId()) != null) {
				return true;
			}
		}

		return certificateIssuer;
	}

	/**
	 * @param container
	 * @return <b>true</b> si IDP OnlyContainsCACerts vaut true ou si le couple
	 *         OnlyContainsCACerts / OnlyContainsUserCerts vaut (false,false)
	 */
	public static boolean isLAR(X509CRL container) {
		boolean isLAR = false;
		boolean[] issuingDP = getIssuingDP(container);
		boolean onlyContainsUserCerts = issuingDP[0];
		boolean onlyContainsCACerts = issuingDP[1];

		if (onlyContainsCACerts) {
			isLAR = true; // c'est une ARL
		}

		if (!onlyContainsCACerts && !onlyContainsUserCerts) {
			isLAR = true; // c'est une ARL
		}

		return isLAR;
	}

	/**
	 * Module de test des methodes
	 */
	public static void main(String[] args) {
		ClientBasicConfigurator.configure("svc.crl2db");
		System
				.setProperty("jboss.server.home.dir",
						"C:/usr/server/jboss-3.2.3/server/default");

		try {
			FileInputStream in = new FileInputStream(args[0]);
			X509CRL crl = (X509CRL) LoadX509LargeCRL.getCrl(in);
			in.close();
			logger.info("isLAR:" + ((X509LargeCRLObject) crl).isCrlEmpty());
			System.exit(0);

			BigInteger crlNumber = getBigIntegerExtension(crl, X509Extensions.CRLNumber.getId());
			logger.info("crlnum: " + crlNumber.toString());

			boolean[] issuingDP = getIssuingDP(crl);
			for (int i = 0; i < issuingDP.length; i++) {
				logger.info("Resultat: " + i + " est: " + issuingDP[i]);
			}

			boolean besoinType = checkTypeCRL(crl, "C");
			logger.info("checkTypeCRL: " + besoinType);

			boolean verifyPath = verifyPathIssuer(24);
			logger.info("verifyPathIssuer: " + verifyPath);
		}
		
		catch(Exception e)
		{
			logger.error("main",e);
		}
	}
}
