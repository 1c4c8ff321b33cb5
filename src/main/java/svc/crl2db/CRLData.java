package svc.crl2db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.X509Extensions;

import svc.common.environment.Environment;
import svc.common.largecrl.asn1.x509.LoadX509LargeCRL;
import svc.common.largecrl.asn1.x509.X509LargeCRLObject;
import svc.common.snmp.SnmpTrapper;
import svc.common.tools.ClientBasicConfigurator;
import svc.common.tools.DBSource;

/**
 * Utilitaire pour importer les données d'une LCR dans la base. <br>
 * Traite les LCR en trois parties : LCR Complete, LCR Partial, LCR Delta.
 */
public final class CRLData {

    /**
     * logger de la classe CRLData.
     */
    private static Logger logger = Logger.getLogger(CRLData.class);

    /**
     * debug du logger.
     */
    private static final boolean DEBUG = logger.isDebugEnabled();

    /**
     * taille de la transaction.
     */
    private static final int TRANS_SIZE = 10000;

    /**
     * nom de la table en TAB.
     */
    public static final String TAB = "tab_";

    /**
     * nom de la table en to_insert.
     */
    public static final String INS = "to_insert_";

    /**
     * nom de la table en to_delete.
     */
    public static final String DEL = "to_delete_";

    /**
     * schema pour les table temporaires.
     */
    public static final String SCHEMA_REVOLINE = "(idcrl INTEGER NOT NULL,"
            + "certnum VARCHAR(150) NOT NULL, revodate DATETIME NOT NULL, "
            + "reason VARCHAR(2))";

    /**
     * constructeur prive.
     */
    private CRLData() {
    }

    /**
     * Genere la requete pour effacer une table.
     * 
     * @param idca
     *            id CA
     * @param nomTable
     *            nom de la table
     * @return requete
     */
    private static String sqlDropTable(final int idca,
            final String nomTable) {

        // Builds the DROP for one work table: the prefix is followed directly by the id, so
        // sqlDropTable(12, TAB) gives "drop table tab_12 cascade constraints".
        StringBuffer buf = new StringBuffer();
        buf.append("drop table ");
        buf.append(nomTable);
        buf.append(idca);
        buf.append(" cascade constraints");
        return buf.toString();
    }

    /**
     * Genere la requete pour creer une table temporaire.
     * 
     * @param idca
     *            id CA
     * @param nomTable
     *            nom de la table
     * @return requete
     */
    private static String sqlCreateTempTable(final int idca,
            final String nomTable) {
        // Every work table and revoline_ share SCHEMA_REVOLINE, so the "insert ... select *"
        // statements below copy columns by position; a column added here reaches all of them.
        // sqlCreateTempTable(4, INS) gives "create table to_insert_4(idcrl INTEGER NOT NULL,...)".
        StringBuffer buf = new StringBuffer();

        buf.append("create table ");
        buf.append(nomTable);
        buf.append(idca);
        buf.append(SCHEMA_REVOLINE);
        return buf.toString();
    }

    /**
     * drop table.
     * 
     * @param sqlDropTable
     *            clause
     * @throws SQLException
     *             exception
     */
    private static void dropTable(final String sqlDropTable)
            throws SQLException {
        // Each call opens its own back-office connection and closes it in finally, so a drop is
        // never part of a caller's transaction.
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            stmt = connBO.createStatement();
            stmt.execute(sqlDropTable);
        } catch (SQLException e) {
            throw e;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
    }

    /**
     * efface la table to_delete.
     * 
     * @param idca
     *            id ca
     * @return true si ok
     */
    public static boolean dropDeltaTempToDelete(final int idca) {
        // Any SQLException, including one for a missing table, is logged and returned as false;
        // importCRL checks that the table exists before calling this.
        boolean flag = true;
        try {
            String drop = sqlDropTable(idca, DEL);
            dropTable(drop);
        } catch (SQLException e) {
            logger.error("impossible d'effacer la table de travail "
                    + "temporaire " + DEL + idca, e);
            flag = false;
        }
        return flag;
    }

    /**
     * efface la table to_insert.
     * 
     * @param idca
     *            id ca
     * @return true si ok
     */
    public static boolean dropDeltaTempToInsert(final int idca) {
        boolean flag = true;
        try {
            String drop = sqlDropTable(idca, INS);
            dropTable(drop);
        } catch (SQLException e) {
            logger.error("impossible d'effacer la table de travail "
                    + "temporaire " + INS + idca, e);
            flag = false;
        }
        return flag;
    }

    /**
     * efface la table temporaire de travail TAB, qui contient les liens de la
     * nouvelle LCR
     * 
     * @param idca
     *            id CA
     * @return true si pas d'erreur
     */
    public static boolean dropTABTempTable(final int idca) {
        // Unlike the other drops, the SQLException is not passed to the log here, only the table
        // name.
        boolean flag = true;
        try {
            dropTable(sqlDropTable(idca, TAB));
        } catch (SQLException e) {
            logger.error("impossible d'effacer la table " + TAB + idca);
            flag = false;
        }
        return flag;
    }

    /**
     * efface la table REVOLINE.
     * 
     * @param idca
     *            idca
     * @return true si pas d'erreur
     */
    public static boolean dropRevolineTable(final int idca) {
        // updateRevolineForCompleteCRL calls this before renaming tab_ to revoline_, and ignores
        // the result.
        boolean flag = true;
        try {
            String drop = sqlDropTable(idca, "revoline_");
            dropTable(drop);
        } catch (SQLException e) {
            logger.error("impossible d'effacer la table revoline_" + idca,
                    e);
            flag = false;
        }
        return flag;
    }

    /**
     * cree toutes les tables de travail, table des liens de la DELTA table
     * to_insert, table to_delete.
     * 
     * @param idca
     *            idca
     * @return true si ok
     */
    public static boolean createAllDeltaTempTables(final int idca) {
        // The to_insert_ and to_delete_ tables are created in one batch on one connection; on
        // failure no rollback is issued and the connection is closed.
        boolean flag = true;
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            connBO.setAutoCommit(false);
            stmt = connBO.createStatement();

            // Creation table to_insert
            stmt.addBatch(sqlCreateTempTable(idca, INS));

            // Creation table to_delete
            stmt.addBatch(sqlCreateTempTable(idca, DEL));
            stmt.executeBatch();
            connBO.commit();

        } catch (SQLException e) {
            logger.error("impossible de creer les tables temporaires " + INS
                    + ", " + DEL + idca, e);
            return false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * cree la table des liens de la nouvelle LCR.
     * 
     * @param idca
     *            id CA
     * @return ok si ok
     */
    public static boolean createTABTempTable(final int idca) {
        // tab_ is created without keys; setConstraintsOnTAB adds them only after the bulk load.
        boolean flag = true;
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            stmt = connBO.createStatement();
            // Creation table tab
            stmt.execute(sqlCreateTempTable(idca, TAB));
        } catch (SQLException e) {
            logger.error("impossible de creer la table temporaire " + TAB + idca,
                e);
            return false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * cree la table REVOLINE.
     * 
     * @param idca
     *            id CA
     * @return true si ok
     */
    public static boolean createRevoline(final int idca) {
        // The primary key on certnum allows one row per serial number in revoline_, whichever CRL
        // of the CA it came from.
        boolean flag = true;
        // Creation de REVOLINE
        String createSql = "CREATE TABLE revoline_" + idca
                + SCHEMA_REVOLINE;

        // Creation de la cle etrangere
        String createSqlFK = "ALTER TABLE revoline_" + idca
                + " ADD CONSTRAINT FK_REVOLINE_" + idca
                + " FOREIGN KEY (idcrl) REFERENCES crl(idcrl)";
        // Creation de la cle primaire
        String createSqlPK = "ALTER TABLE revoline_" + idca
                + " ADD CONSTRAINT PK_REVOLINE_" + idca
                + " PRIMARY KEY (certnum)";

        // Statement et connection
        Statement stmt = null;
        // The three DDL statements run as one batch and are rolled back on failure; a failed
        // rollback is ignored and false is returned.
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            // Creation
            connBO.setAutoCommit(false);
            stmt = connBO.createStatement();
            stmt.addBatch(createSql);
            stmt.addBatch(createSqlFK);
            stmt.addBatch(createSqlPK);
            stmt.executeBatch();
            connBO.commit();
        } catch (SQLException e) {
            logger.error("impossible de creer la TABLE revoline_" + idca,
                e);
            flag = false;
            try {
                connBO.rollback();
            } catch (SQLException ignored) {
                // Do nothing
            }
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * verifie si REVOLINE existe.
     * 
     * @param idca
     *            id CA
     * @return true si ok
     */
    public static boolean isTablePresentRevoline(final int idca) {
        // A table counts as present when SELECT COUNT(1) succeeds. Any SQLException, a connection
        // failure included, reads as absent.
        boolean flag = true;
        String sql = "SELECT COUNT(1) from revoline_" + idca;
        // Statement at connection
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            stmt = connBO.createStatement();
            stmt.execute(sql);
        } catch (SQLException e) {
            flag = false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * test de la presence du table TAB.
     * 
     * @param idca
     *            id CA
     * @return true si CA existe et TAB existe
     */
    public static boolean isTablePresentTab(final int idca) {
        // Same test as isTablePresentRevoline, for tab_<id>.
        boolean flag = true;
        String sql = "SELECT COUNT(1) from tab_" + idca;
        // Statement at connection
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            stmt = connBO.createStatement();
            stmt.execute(sql);
        } catch (SQLException e) {
            flag = false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * test de la presence de la table to_insert.
     * 
     * @param idca
     *            id CA
     * @return true si CA existe et insert existe
     */
    public static boolean isTablePresentToInsert(final int idca) {
        // Same test, for to_insert_<id>.
        boolean flag = true;
        String sql = "SELECT COUNT(1) from to_insert_" + idca;
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            stmt = connBO.createStatement();
            stmt.execute(sql);
        } catch (SQLException e) {
            flag = false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * test de la presence to_delete.
     * 
     * @param idca
     *            id CA
     * @return true si CA et TABLE to_delete existent
     */
    public static boolean isTablePresentToDelete(final int idca) {
        // Same test, for to_delete_<id>.
        boolean flag = true;
        String sql = "SELECT COUNT(1) from to_delete_" + idca;
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            stmt = connBO.createStatement();
            stmt.execute(sql);
        } catch (SQLException e) {
            flag = false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * Pose des containtes sur TAB.
     * 
     * @param idca
     *            id CA
     * @throws CRLProcessException
     *             exception
     */
    public static void setConstraintsOnTAB(final int idca)
        throws CRLProcessException {
        // Keys are added after the load, so a serial number repeated in the CRL makes the PK
        // creation fail, and this throws CRLProcessException. The names PK_TAB_<id> and
        // FK_TAB_<id> are the ones updateRevolineForCompleteCRL renames.
        if (DEBUG) {
            logger.debug("Monte les contraintes sur tab_" + idca);
        }

        // Creation de la cle primaire
        String createSqlPK = "ALTER TABLE tab_" + idca
                + " ADD CONSTRAINT PK_TAB_" + idca + " PRIMARY KEY (certnum)";
        // Creation de la cle etrangere
        String createSqlFK = "ALTER TABLE tab_" + idca
                + " ADD CONSTRAINT FK_TAB_" + idca
                + " FOREIGN KEY (idcrl) REFERENCES crl(idcrl)";
        // Connection et statement
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            connBO.setAutoCommit(false);
            stmt = connBO.createStatement();
            stmt.addBatch(createSqlPK);
            stmt.addBatch(createSqlFK);
            stmt.executeBatch();
            connBO.commit();

        } catch (SQLException e) {
            logger.error("probleme dans les contraintes sur tab_" + idca, e);
            throw new CRLProcessException(
                "Probleme de contraintes table temporaire tab_" + idca);

        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
    }

    /**
     * Mets a jour la table REVOLINE si on a une LCR complete, en remplacant
     * REVOLINE par la table temporaire tab_[idcrl].
     * 
     * @param idca
     *            idca
     * @param idcrl
     *            idcrl
     * @return true si ok
     */
    public static boolean updateRevolineForCompleteCRL(final int idca,
            final int idcrl) {
        // A complete CRL replaces revoline_<idca> outright. The loaded tab_<idcrl> is renamed to
        // it, and its constraints and PK index are renamed as well. A later createRevoline or
        // rename then finds the PK_REVOLINE_/FK_REVOLINE_ names it expects.
        String msgTrace = "updateRevolineForCompleteCRL revoline_" + idca
                + "-- ";
        boolean flag = true;

        // On renomme la table temporaire tab_[idcrl] en revoline_[idca]
        String renameTAB = "RENAME " + TAB + idcrl + " TO revoline_" + idca;

        // On change les noms des contraintes
        // On passe d'un nommage:PK_TAB[_idcrl] a PK_REVOLINE[_idca],
        // FK_TAB[_idcrl] a FK_REVOLINE[_idca]
        String renameContraintePK = "ALTER TABLE REVOLINE_" + idca
                + " RENAME CONSTRAINT PK_TAB_" + idcrl + " TO PK_REVOLINE_"
                + idca;
        // The constraint renames address the table by its new name, so they must run after
        // renameTAB.
        String renameContrainteFK = "ALTER TABLE REVOLINE_" + idca
                + " RENAME CONSTRAINT FK_TAB_" + idcrl + " TO FK_REVOLINE_"
                + idca;
        // On change le nom de l'index de la cle primaire PK_TAB_[idcrl]
        // en PK_REVOLINE_[idca]
        String renameIndexPK = "ALTER INDEX " + "PK_TAB_" + idcrl
                + " RENAME TO " + "PK_REVOLINE_" + idca;

        // The PK index keeps its own name after the constraint rename, so it is renamed separately
        // to PK_REVOLINE_<idca>.
        if (DEBUG) {
            logger.debug(msgTrace + " rename " + TAB + idcrl);
        }

        // Statement at connection
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {
            // Connection
            connBO.setAutoCommit(false);
            // On supprime la table REVOLINE si elle existe
            dropRevolineTable(idca);

            // The old revoline_ is dropped first because the rename needs the name to be free. The
            // drop uses its own connection, and its failure is only logged, so the renames are
            // still tried.
            stmt = connBO.createStatement();
            stmt.addBatch(renameTAB);
            stmt.addBatch(renameContraintePK);
            stmt.addBatch(renameContrainteFK);
            stmt.addBatch(renameIndexPK);

            // The batch order must stay table first, then constraints, then index. Unlike the
            // delta and partial updates, no rollback is issued on failure.
            stmt.executeBatch();
            connBO.commit();

        } catch (SQLException e) {
            logger.error(msgTrace + " probleme dans le renommage " + TAB
                     + idcrl, e);
            // revoline_ deja effacee et tab_ non renommee: on refait revoline_ a partir de tab_
            if (!isTablePresentRevoline(idca) && createRevoline(idca)) {
                updateRevolineForPartialCRL(idca, idcrl);
            }
            return false;
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * on met a jour REVOLINE avec une LCR Delta.
     * 
     * @param idca
     *            idca
     * @param idcrl
     *            idcrl
     * @return true si ok
     */
    private static boolean updateRevolineForDeltaCRL(final int idca,
            final int idcrl) {
        // A delta CRL edits revoline_<idca> in place. It removes the serials listed in
        // to_delete_<idcrl> and adds the rows of to_insert_<idcrl>.
        boolean flag = true;
        // On supprime les certnum presents dans les tables to_delete_[idcrl] et to_insert_[idcrl]
        String deleteSql = "delete from revoline_" + idca + " where certnum in "
                + "(select certnum from " + DEL + idcrl + ") or certnum in "
                + "(select certnum from " + INS + idcrl + ")";
        // On insere toutes les lignes de la table to_insert_[idcrl]
        String insertSql = "insert into revoline_" + idca
                 + " (select * from " + INS + idcrl + ")";

        String msgTrace = "updateRevolineForDeltaCRL revoline_" + idca
                + "-- ";

        // statement et connection
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();

        if (DEBUG) {
            logger.debug(msgTrace + "utilise " + DEL + "," + INS + ":"
                    + idcrl);
        }
        try {
            // Connection
            connBO.setAutoCommit(false);
            stmt = connBO.createStatement();

            // Batch
            stmt.addBatch(deleteSql);
            // The insert runs after the delete in the same transaction. certnum is the primary
            // key: a serial already in revoline_ and repeated by the delta was deleted above, so
            // its row is replaced.
            stmt.addBatch(insertSql);

            // Execution
            stmt.executeBatch();
            connBO.commit();

        } catch (SQLException e) {
            // On failure the whole batch is rolled back; a failed rollback is ignored.
            logger.error(msgTrace + e.getMessage(), e);
            flag = false;
            try {
                connBO.rollback();
            } catch (SQLException ignored) {
                // Do nothing
            }
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }

        return flag;
    }

    /**
     * Methode pour mettre a jour la table REVOLINE, quand la LCR est partial.
     * 
     * @param idca
     *            id CA
     * @param idcrl
     *            id CRL
     * @return true si ok
     */
    private static boolean updateRevolineForPartialCRL(final int idca,
            final int idcrl) {
        // A partial CRL replaces the rows that came from this idcrl, and those of the serials it
        // lists. Other rows of revoline_<idca>, loaded from other CRLs of the same CA, are kept.
        boolean flag = true;

        // On supprime toutes les lignes de REVOLINE rattachees a idcrl ou presentes dans tab_[idcrl]
        String deleteSql = "delete from revoline_" + idca + " where idcrl="
                + idcrl + " or certnum in (select certnum from " + TAB + idcrl + ")";

        // On insere tous les certificats dans tab_[idcrl] dans REVOLINE
        String insertSql = "insert into revoline_" + idca
                + " (select * from " + TAB + idcrl + ")";

        // statement et connection
        Statement stmt = null;
        Connection connBO = DBSource.getBackOfficeConnection();
        try {

            // Connection
            connBO.setAutoCommit(false);
            stmt = connBO.createStatement();

            // The delete comes first; otherwise the re-inserted serials of this CRL, or those
            // already stored from another CRL, would break the certnum primary key.
            stmt.addBatch(deleteSql);
            stmt.addBatch(insertSql);

            stmt.executeBatch();
            connBO.commit();

        } catch (SQLException e) {
            String msgTrace = "updateRevolineForPartialCRL revoline_" + idca
                    + "-- ";
            logger.error(msgTrace + e.getMessage(), e);
            flag = false;
            try {
                connBO.rollback();
            } catch (SQLException ignored) {
                // Do nothing
            }
        } finally {
            DBSource.close(stmt);
            DBSource.close(connBO);
        }
        return flag;
    }

    /**
     * effectue la mise a jour de la REVOLINE quand la LCR est complete, partial
     * ou delta.
     * 
     * @param idca
     *            idca
     * @param idcrl
     *            idcrl
     * @param isDeltaCrl
     *            flag si Delta
     * @param isCompleteCrl
     *            flag si complete
     * @return true si ok
     */
    private static boolean updateRevoline(final int idca, final int idcrl,
        final boolean isDeltaCrl, final boolean isCompleteCrl) {

        // Chooses the update by CRL kind. Delta takes precedence, and isCompleteCrl only matters
        // for a non-delta CRL.
        long start = System.currentTimeMillis();

        String msgTrace = "updateRevoline revoline_" + idca + "-- ";

        boolean flag = true;
        CAManager caManager = null;
        try {
            caManager = new CAManager();
            // The CA is marked "M" before revoline_ is touched and "T" afterwards.
            caManager.updateStatusCA(idca, "M");
            if (isDeltaCrl) {
                flag = updateRevolineForDeltaCRL(idca, idcrl);
            } else {
                if (isCompleteCrl) {
                    flag = updateRevolineForCompleteCRL(idca, idcrl);
                } else {
                    flag = updateRevolineForPartialCRL(idca, idcrl);
                }
            }
            if (DEBUG && flag) {
                logger.debug(msgTrace + "Maj table revoline terminé.");
            }
            // "T" is set whatever the update returned; only a CAProcessException skips it.
            caManager.updateStatusCA(idca, "T");
        } catch (CAProcessException e) {
            // A CAProcessException from either status update turns into false; it is not rethrown.
            flag = false;
        } finally {
            if (caManager != null) {
                caManager.close();
            }
        }
        if (DEBUG && flag) {
            long end = System.currentTimeMillis();
            end = end - start;
            logger.debug(msgTrace + "Mise a jour table revoline en " + end
                    + " milisecondes \n");
        }
        if (!flag) {
            logger.error(msgTrace
                    + "probleme lors de la mise a jour de la table revoline");
        }
        return flag;
    }

    /**
     * archive la LCR dans un repertoire donnee.
     * 
     * @param x509crl
     *            crl
     * @param filename
     *            nom de fichier
     * @param idca
     *            id ca
     * @return true si ok
     * @throws CRLProcessException
     *             processus
     */
    public static boolean archiveCRL(final X509CRL x509crl,
            final String filename, final int idca) throws CRLProcessException {
        // The CA id becomes the archive subfolder name, e.g. idca 3 writes under <archive
        // root>/3/.
        return archiveCRL(x509crl, filename, String.valueOf(idca));
    }

    /**
     * archive la crl.
     * 
     * @param x509crl
     *            crl
     * @param filename
     *            fichier
     * @param subFolder
     *            dossier
     * @return true si ok
     * @throws CRLProcessException
     *             exception
     */
    public static boolean archiveCRL(final X509CRL x509crl,
            final String filename, final String subFolder)
            throws CRLProcessException {
        // Writes the DER encoding of the CRL to <archive root>/<subFolder>/<filename>, and returns
        // true only once the file is written.
        boolean flag = false;
        // Le fichier est archivé dans le sous-repertoire donne
        FileOutputStream fos = null;
        if (DEBUG) {
            logger.debug("debut methode archiveCRL fichier=" + filename);
        }

        try {

            // On archive la nouvelle LCR
            String path = Environment.getInstance().getPathCRLWebArchive();

            // le repertoire pointe par path n'existe pas
            File f = new File(path);
            // Missing directories are created on each call; mkdirs results are not checked, and a
            // failure shows up as FileNotFoundException when the file is opened.
            if (!f.exists()) {
                f.mkdirs();
            }

            // On modifie le path pour qu'il contienne le sous-repertoire
            path = path + File.separator + subFolder;
            f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }

            path = path + File.separator + filename;

            // A file with the same name is overwritten.
            fos = new FileOutputStream(path);
            // getEncoded returns the CRL's DER bytes; a CRLException from it becomes
            // CRLProcessException.
            fos.write(x509crl.getEncoded());
            fos.close();
            flag = true;

        } catch (FileNotFoundException e) {
            String msg = "archiveCRL : Fichier non trouvé";
            logger.error(msg, e);
            throw new CRLProcessException(msg);

        } catch (CRLException e) {
            String msg = "archiveCRL : CRL Exception";
            logger.error(msg, e);
            throw new CRLProcessException(msg);
        } catch (IOException e) {
            String msg = "archiveCRL : IO Exception";
            logger.error(msg, e);
            throw new CRLProcessException(msg);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
        if (DEBUG) {
            logger.debug("fin methode archiveCRL fichier=" + filename);
        }
        return flag;
    }

    /**
     * Methode pour avoir le nom sous lequel sera archive le fichier LCR.
     * 
     * @param idca
     *            id CA
     * @return nom du fichier
     */
    public static String giveCRLFilenameToarchive(final int idca) {
        // Recupere le format de date utilise dans le nom du fichier
        String formatDate = Environment.getInstance().getCRLNameSpaceDateFormat();
        // The date pattern comes from configuration, so the name resolution depends on it. Two
        // calls within the same formatted time unit produce the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatDate);

        // Gives "crl_<id>_<formatted now>.crl", e.g. id 4 gives "crl_4_" + date + ".crl".
        return "crl_" + idca + "_" + dateFormat.format(new Date())
                + ".crl";
    }

    /**
     * verifie et appelle importCRL.
     * 
     * @param x509crl
     *            crl
     * @param idca
     *            ca
     * @param idcaRoot
     *            id ca root
     * @param idcrl
     *            id crl
     * @param prefixName
     *            nom du fichier
     * @param version
     *            version
     * @return true si ok
     * @throws CRLProcessException
     *             exception
     */
    public static boolean importCRLFile(final X509CRL x509crl, final int idca,
            final int idcaRoot, final int idcrl, final String prefixName,
            final String version) throws CRLProcessException {
        boolean flag = false;
        String msgTrace = "importCRLFile idcrl: " + idcrl + "-- ";

        if (DEBUG) {
            logger.debug(msgTrace + "debut methode importCRLFile");
        }
        // Tests de la LCR
        boolean checksPassed = CRLControl.checkVersionCRL(x509crl, version)
                && CRLControl.checkTypeCRL(x509crl, prefixName)
                && CRLControl.verifySignatureCRL(x509crl, idcaRoot);
        // The checks short-circuit in order (version, type, then signature against idcaRoot), so
        // the signature is verified only for a CRL of the right version and type.
        if (checksPassed) {
            // The archive name is built from idcrl, while the archive subfolder below comes from
            // idca.
            String filename = giveCRLFilenameToarchive(idcrl);

            // The CRL is archived only after a successful import; a failed import returns false
            // with nothing written.
            if (importCRL(x509crl, idca, idcrl, filename, idcaRoot)) {
                flag = archiveCRL(x509crl, filename, idca);
            }
            if (DEBUG) {
                logger.debug(msgTrace + "fin methode importCRLFile");
            }
            return flag;
        }
        String msg = "Erreur de vérification de LCR";

        // Reached only when one of the checks fails; import and archive are both skipped.
        throw new CRLProcessException(msg);
    }

    /**
     * import CRL.
     * 
     * @param x509crl
     *            crl
     * @param idca
     *            ca
     * @param idcrl
     *            crl
     * @param pathToArchiveInRef
     *            nom du fichier archive
     * @param idcaRoot
     *            id ca root
     * @return true si ok
     * @throws CRLProcessException
     *             exception
     */
    public static boolean importCRL(final X509CRL x509crl, final int idca,
            final int idcrl, final String pathToArchiveInRef,
            final int idcaRoot) throws CRLProcessException {
        // Main import. The CRL must be an X509LargeCRLObject, or the cast throws and the failure
        // comes back as CRLProcessException. Work tables are suffixed with idcrl, while revoline_
        // is suffixed with idca and shared by all CRLs of the CA.
        boolean isComplete = false;
        boolean isDelta = true;
        boolean flag = true;
        String msgTrace = "ImportCRL idcrl: " + idcrl + "-- ";
        if (DEBUG) {
            logger.debug(msgTrace + "debut methode importCRL pour idcrl= "
                    + idcrl);
        }

        try {

            // Delta is decided before complete; isComplete is only used for non-delta CRLs.
            isDelta = isDeltaCrl(x509crl);
            isComplete = isCompleteCrl(x509crl);
            BigInteger baseCrlNumber = CRLControl.getBigIntegerExtension(x509crl,
                    X509Extensions.DeltaCRLIndicator.getId());

            // Si c'est une LCR vide.
            X509LargeCRLObject lcr = (X509LargeCRLObject) x509crl;
            // An empty CRL skips the work tables and revoline_. It is still recorded in the
            // history and marks the CA "T".
            if (lcr.isCrlEmpty()) {
                flag = insertHcrlAndUpdateCRLDates(x509crl, idcrl, idca,
                    baseCrlNumber, pathToArchiveInRef);

                if (flag) {
                    // mise a jour de l'etat de la CA
                    CAManager caManager = new CAManager();
                    try {
                        caManager.updateStatusCA(idca, "T");
                    } finally {
                        caManager.close();
                    }
                }

                return flag;
            }

            // DELTA
            if (isDelta) {
                // Leftover delta tables from an earlier run of this idcrl are dropped and
                // re-created so the load starts empty. A failed drop stops the import through
                // flag.
                if (isTablePresentToDelete(idcrl)) {
                    flag = dropDeltaTempToDelete(idcrl);
                }
                if (isTablePresentToInsert(idcrl)) {
                    // On supprime les deux tables to_delete et to_insert
                    flag = flag && dropDeltaTempToInsert(idcrl);
                }
                // On cree toutes les tables temporaires
                if (flag) {
                    flag = createAllDeltaTempTables(idcrl);
                }
            } else {
                // Same reset for tab_<idcrl> when the CRL is complete or partial.
                if (isTablePresentTab(idcrl)) {
                    flag = dropTABTempTable(idcrl);
                }
                if (flag) {
                    flag = createTABTempTable(idcrl);
                }
            }

            // si REVOLINE n'existe pas on le cree
            if (!isTablePresentRevoline(idca)) {
                // revoline_ is created on first use; the result of the creation is not checked
                // here.
                createRevoline(idca);
            }

            boolean importOK = true;
            // on importe
            if (flag) {
                // Complete and partial CRLs are both loaded into tab_<idcrl>; they differ only in
                // how updateRevoline merges it.
                if (!isDelta) {
                    importOK = importCompleteCRL(x509crl, idca, idcrl);
                } else {
                    importOK = importDeltaCRL(x509crl, idca, idcrl);
                }

                // revoline_ and the history are updated only after the work tables are filled. The
                // history is written only when the revoline_ update succeeded.
                if (importOK) {
                    // mise a jour de REVOLINE
                    if (updateRevoline(idca, idcrl, isDelta, isComplete)) {
                        flag = insertHcrlAndUpdateCRLDates(x509crl, idcrl, idca,
                            baseCrlNumber, pathToArchiveInRef);
                    } else {
                        flag = false;
                    }
                } else {
                    flag = false;
                }

            } else {
                if (DEBUG) {
                    logger.debug(msgTrace
                            + "mauvaise initialisation des tables "
                            + "temporaires pour idcrl=" + idcrl);
                }
                flag = false;
            }
        } catch (Exception e) {
            flag = false;
            logger.error("importCRL", e);
            // Any exception is rethrown as CRLProcessException. The SNMP trap below is then not
            // sent; it covers only failures returned through flag.
            throw new CRLProcessException(msgTrace + "importCRL : erreur");
        }
        if (!flag) {
            // Raises a trap carrying the CA id and issuer DN for every failed import that did not
            // throw.
            SnmpTrapper trapper = new SnmpTrapper();
            trapper.trap("CRLProcess", "processmajlcr", 1, String.valueOf(idca),
                x509crl.getIssuerDN().toString());
        }
        if (DEBUG) {
            logger.debug(msgTrace + "fin methode importCRL pour idcrl= "
                    + idcrl);
        }
        return flag;
    }

    /**
     * Insertion dans la table HCRL et mise a jour des dates et du numero de
     * la CRL.
     * 
     * @param x509crl
     *            crl
     * @param idcrl
     *            crl
     * @param idca
     *            ca
     * @param baseCrlNumber
     *            numero
     * @param nameLCR
     *            nom du fichier
     * @return true si ok
     */
    private static boolean insertHcrlAndUpdateCRLDates(
        final X509CRL x509crl, final int idcrl, final int idca,
        final BigInteger baseCrlNumber, final String nameLCR) {
        boolean flag = true;
        String crlNumber = CRLControl.getBigIntegerExtension(x509crl, X509Extensions.CRLNumber.getId())
            .toString();
        Date dateTU = x509crl.getThisUpdate();

        Date dateNU = x509crl.getNextUpdate();

        // baseCrlNumber and getNextUpdate are dereferenced here without a check.
        flag = CRLManager.insertHCRL(idcrl, crlNumber, baseCrlNumber
            .toString(), new Timestamp(dateTU.getTime()), new Timestamp(dateNU
            .getTime()), nameLCR);

        // La mise a jour des dates est faite meme si l'insertion a echoue
        boolean updateOK = CRLManager.updateCRLDates(idcrl, idca, dateTU,
            dateNU, crlNumber);
        // The date update runs even when the history insert failed; the method returns true only
        // if both succeed.
        flag = flag && updateOK;
        return flag;
    }

    /**
     * si la LCR importe est complete.
     * 
     * @param x509crl
     *            crl
     * @param idca
     *            ca
     * @param idcrl
     *            crl
     * @return true si ok
     */
    private static boolean importCompleteCRL(final X509CRL x509crl,
                final int idca, final int idcrl) {
        boolean flag = true;
        String msgTrace = "importCompleteCRL " + idcrl + "-- ";
        try {
            X509LargeCRLObject lcr = (X509LargeCRLObject) x509crl;
            // An empty CRL leaves tab_ empty and without keys.
            if (!lcr.isCrlEmpty()) {
                // On peuple la table de travail qui contient les liens ->
                // TAB_idcrl
                insertTempTAB(lcr, idcrl);

                // on met les contraintes sur TAB;
                setConstraintsOnTAB(idcrl);
            }

        } catch (CRLProcessException e) {
            flag = false;
            logger.error(msgTrace, e);
        }
        return flag;
    }

    /**
     *  insertion dans la table tab_idcrl.
     * 
     * @param lcr
     *            crl
     * @param idcrl
     *            crl
     * @throws CRLProcessException
     *             exception
     */
    private static void insertTempTAB(final X509LargeCRLObject lcr,
            final int idcrl) throws CRLProcessException {
        // Requete d'inseration dans la table temporaire tab_[idcrl]
        String requete = "INSERT INTO " + TAB + idcrl
                + "(idcrl,certnum,revodate,reason) VALUES(?,?,?,?)";
        // Declaration objets JDBC
        PreparedStatement prtmp = null;

        Connection connBO = DBSource.getBackOfficeConnection();

        // Contiendra le nombre de tuples a inserer dans la
        // table temporaire
        int nbRows = 0;

        // Heure de debut du traitement
        long start = System.currentTimeMillis();
        String msgTrace = "insertTempTAB " + TAB + idcrl + "-- ";
        try {
            // One prepared statement is reused for every entry; the rows go through the batch in
            // groups of TRANS_SIZE.
            prtmp = connBO.prepareStatement(requete);

            // Iterateur sur les certificats revoques contenu dans la
            // liste
            Iterator itCertRev = lcr.getIteratorOnRevokedCertificates();

            // For a CRL with no entries nothing is executed and nothing is logged.
            if (itCertRev.hasNext()) {

                X509CRLEntry entry = null;
                // Entree de la LCR
                Date revoDate = null;
                // Date de revocation du certificat
                BigInteger certNum = null;
                // Numero du certificat
                byte[] rcode = null;
                // Valeur de l'extension reasonCode
                byte reasonCode = 0;
                // Reason code extrait de l'extension reasonCode

                while (itCertRev.hasNext()) {
                    // On insert dans la table temporaire tant qu'il y a
                    // des
                    // certificats revoques
                    // On recupere la date de revocation
                    entry = ((X509CRLEntry) itCertRev.next());
                    revoDate = entry.getRevocationDate();
                    // On recupere le numero de serie du certificat
                    certNum = entry.getSerialNumber();

                    // Reason code par defaut pour chaque entree
                    reasonCode = 0;
                    // The reason code defaults to 0 when the entry has no extensions or no
                    // reasonCode.
                    if (entry.hasExtensions()) {

                        rcode = entry.getExtensionValue(X509Extensions.ReasonCode.getId());

                        if ((rcode != null) && (rcode.length > 0)) {
                            reasonCode = rcode[(rcode.length - 1)];
                        }
                    }
                    // On ajoute ses parametres
                    prtmp.setInt(1, idcrl);
                    // Serial numbers are stored in decimal, which is the form certnum is compared
                    // in.
                    prtmp.setString(2, certNum.toString());
                    prtmp
                        .setTimestamp(3, new Timestamp(revoDate.getTime()));
                    prtmp.setInt(4, reasonCode);
                    // on l'ajoute au batch
                    prtmp.addBatch();
                    nbRows++;

                    // On execute si on a atteint TRANS_SIZE tuples
                    if ((nbRows % TRANS_SIZE) == 0) {
                        // Flushes every TRANS_SIZE rows to bound the batch held in memory. With
                        // 25000 entries it flushes at 10000 and 20000.
                        prtmp.executeBatch();
                        prtmp.clearBatch();
                        if (DEBUG) {
                            logger.debug(msgTrace + "nombre total d'insertion:"
                                    + nbRows);
                        }
                    }
                }

                // On execute s'il reste des certificats a inserer dans la
                // table
                if ((nbRows % TRANS_SIZE) != 0) {
                    // Sends the last partial group, e.g. 5000 rows for 25000 entries. With exactly
                    // 20000 entries everything has already been sent, so nothing runs here.
                    prtmp.executeBatch();
                    prtmp.clearBatch();
                    if (DEBUG) {
                        logger.debug(msgTrace + "nombre total d'insertion:" + nbRows);
                    }
                }
                if (DEBUG) {
                    long end = System.currentTimeMillis();

                    end = end - start;
                    logger.debug(msgTrace + "Insertion dans la table temporaire en "
                                + end + " millisecondes, la LCR contient "
                                + nbRows + " lignes\n");

                }
            }
        } catch (SQLException ex) {
            // Any SQLException aborts the load. Groups already executed stay in tab_ until the
            // next run drops the table.
            logger.error(msgTrace, ex);
            throw new CRLProcessException(msgTrace
                    + "Probleme pour inserer dans la table temporaire");
        } finally {
            DBSource.close(prtmp);
            DBSource.close(connBO);
        }

    }

    /**
     * import d'une LCR Delta.
     * 
     * @param x509crl
     *            crl
     * @param idca
     *            ca
     * @param idcrl
     *            crl
     * @return true si ok
     */
    private static boolean importDeltaCRL(final X509CRL x509crl,
        final int idca, final int idcrl) {

        boolean flag = true;
        String msgTrace = "importDeltaCRL " + idcrl + "-- ";
        try {
            X509LargeCRLObject lcr = (X509LargeCRLObject) x509crl;
            // An empty delta leaves both tables empty, so the revoline_ update deletes and inserts
            // nothing.
            if (!lcr.isCrlEmpty()) {
                // On insere les certificats dans to_insert_[idcrl]
                // et to_delete_[idcrl]
                insertInsDelTable(lcr, idcrl);
            }
        } catch (CRLProcessException e) {
            flag = false;
            logger.error(msgTrace, e);
        }
        return flag;
    }

    /**
     * insertion dans les tables to_insert et to_delete.
     * 
     * @param lcr
     *            crl
     * @param idcrl
     *            crl
     * @throws CRLProcessException
     *             exception
     */
    private static void insertInsDelTable(final X509CRL lcr,
            final int idcrl) throws CRLProcessException {
        // heure de debut de ce bloc
        long start = System.currentTimeMillis();
        String msgTrace = "insertInsDelTable idcrl:" + idcrl + "-- ";

        // Requetes d'inseration dans to_insert et to_delete a
        // compiler
        String requeteInsert = "INSERT INTO " + INS + idcrl
            + "(idcrl,certnum,revodate,reason) VALUES(?,?,?,?)";
        String requeteDelete = "INSERT INTO " + DEL + idcrl
            + "(idcrl,certnum,revodate,reason) VALUES(?,?,?,?)";

        // Statements
        PreparedStatement prIn = null;
        // Prepared statement pour l'insertion
        PreparedStatement prOut = null;
        // Prepared statement pour la suppression

        // Connection avec le schema Backoffice;
        Connection connBO = DBSource.getBackOfficeConnection();
        // Le nombre total de tuples a inserer dans les deux tables
        int nbRows = 0;
        try {
            // On compile les deux prepared statement
            prIn = connBO.prepareStatement(requeteInsert);
            // Both statements share one connection and are closed in finally in reverse order.
            prOut = connBO.prepareStatement(requeteDelete);
            X509LargeCRLObject lcrlo = (X509LargeCRLObject) lcr;

            if (!lcrlo.isCrlEmpty()) {

                // On recupere un iterateur sur les certificats revoques
                Iterator itCertRev = lcrlo.getIteratorOnRevokedCertificates();
                // La revocationDate
                Date revoDate = null;
                // Le numero de serie du certificat
                BigInteger certNum = null;
                // Le reasonCodeValue
                int reasonCode = 0;

                X509CRLEntry entry = null;
                // Le tableau extension dans lequel on va recuperer les
                // extensions
                byte[] rcode = null;

                // Each entry goes to exactly one of the two tables, depending on its reason code.
                while (itCertRev.hasNext()) {
                    // On peuple les tables que s'il y a des certificats
                    entry = ((X509CRLEntry) itCertRev.next());
                    // On recupere la date de revocation
                    revoDate = entry.getRevocationDate();
                    // On recupere le numero de serie du certificat
                    certNum = entry.getSerialNumber();

                    // Reason code par defaut pour chaque entree
                    reasonCode = 0;
                    if (entry.hasExtensions()) {

                        rcode = entry.getExtensionValue(X509Extensions.ReasonCode.getId());

                        if ((rcode != null) && (rcode.length > 0)) {
                            // Same reasonCode extraction as in insertTempTAB: the last byte of the
                            // extension value, widened to int here.
                            reasonCode = rcode[(rcode.length - 1)];
                        }
                    }

                    // 8 : removeFromCRL
                    if (reasonCode != 8) {
                        // On insert dans to_insert
                        prIn.setInt(1, idcrl);
                        // Entries with any reason other than 8 (removeFromCRL) are revocations to
                        // add to revoline_.
                        prIn.setString(2, certNum.toString());
                        prIn
                            .setTimestamp(3, new Timestamp(revoDate
                                    .getTime()));
                        prIn.setInt(4, reasonCode);
                        prIn.addBatch();
                    } else {
                        // On insere dans to_delete
                        prOut.setInt(1, idcrl);
                        // removeFromCRL entries go to to_delete_ with their date and code; only
                        // their certnum is used by updateRevolineForDeltaCRL.
                        prOut.setString(2, certNum.toString());
                        prOut.setTimestamp(3, new Timestamp(revoDate
                            .getTime()));
                        prOut.setInt(4, reasonCode);
                        prOut.addBatch();
                    }
                    // nbRows counts entries of both tables together, so the flush cadence follows
                    // the combined count.
                    nbRows++;
                    // On execute si on a atteint la limite d'insertion
                    if ((nbRows % TRANS_SIZE) == 0) {
                        // Both batches are sent at each flush, even when one of them received no
                        // rows since the last one.
                        prIn.executeBatch();
                        prIn.clearBatch();
                        prOut.executeBatch();
                        prOut.clearBatch();
                        if (DEBUG) {
                            logger.debug(msgTrace
                                         + "nombre total d'insertion"
                                         + " dans les tables TO_INSERT"
                                         + " et TO_DELETE: " + nbRows);
                        }
                    }

                }

                // S'il reste des insertions non executees
                if ((nbRows % TRANS_SIZE) != 0) {
                    // Sends whatever is left in both batches, e.g. 3000 entries for 23000 in
                    // total.
                    prIn.executeBatch();
                    prIn.clearBatch();
                    prOut.executeBatch();
                    prOut.clearBatch();
                    if (DEBUG) {
                        logger.debug(msgTrace
                                + "nombre total d'insertion"
                                + " dans les tables TO_INSERT"
                                + " et TO_DELETE: " + nbRows);
                    }
                }
                if (DEBUG) {
                    // Temps total mis pour le traitement des deux tables
                    long end = System.currentTimeMillis();

                    end = end - start;
                    logger.debug(msgTrace + "Traitement dure " + end
                            + " milisecondes \n");
                }
            }
        } catch (SQLException e) {
            logger.error(msgTrace, e);
            throw new CRLProcessException(
                msgTrace
                        + "Probleme pour inserer dans les tables TO_INSERT ou "
                        + "TO_DELETE");
        } finally {
            DBSource.close(prOut);
            DBSource.close(prIn);
            DBSource.close(connBO);
        }
    }

    /**
     * verifie si c'est une LCR delta.
     * 
     * @param crl
     *            a tester
     * @return true si ok
     */
    public static boolean isDeltaCrl(final X509CRL crl) {
        // delta
        boolean isDeltaCrl = false;
        byte[] extensionValue = crl.getExtensionValue(X509Extensions.DeltaCRLIndicator.getId());
        if (extensionValue != null) {
            // base CRL number -> delta CRL
            extensionValue = crl.getExtensionValue(CRLControl.OID_FRESHESTCRL);
            // On a une delta CRL et non pas une partielle
            // puisque on a un base CRL numeber
            if (extensionValue == null) {
                isDeltaCrl = true;
            }

        }
        return isDeltaCrl;
    }

    /**
     * Indique si une CRL est une CRL complete.
     * 
     * @param x509Crl
     *            crl
     * @return true/false
     */
    public static boolean isCompleteCrl(final X509CRL x509Crl) {
        boolean flag = false;
        // CRL complete
        byte[] deltaCrlBytes = x509Crl.getExtensionValue(X509Extensions.DeltaCRLIndicator.getId());
        // Issuing distribution point
        byte[] idp = x509Crl.getExtensionValue(X509Extensions.IssuingDistributionPoint.getId());
        if (deltaCrlBytes != null) {
            // CRL deltas
            flag = false;
        } else {
            // CRL partielle
            if (idp != null) {
                boolean[] onlys = CRLControl.getIssuingDP(x509Crl);
                // With an IDP, onlys[0], onlys[1] or onlys[3] from CRLControl.getIssuingDP makes
                // the CRL partial, as in isPartialCrl: it is then not complete.
                flag = !(onlys[0] || onlys[1] || onlys[3]);
            } else {
                // CRL complete
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Indique si une CRL est une CRL partielle.
     * 
     * @param x509Crl
     *            crl
     * @return true/false
     */
    public static boolean isPartialCrl(final X509CRL x509Crl) {
        // Never true for a CRL with a deltaCRLIndicator or without an IDP.
        boolean flag = false;
        byte[] deltaCrlBytes = x509Crl.getExtensionValue(X509Extensions.DeltaCRLIndicator.getId());
        byte[] idp = x509Crl.getExtensionValue(X509Extensions.IssuingDistributionPoint.getId());
        if (deltaCrlBytes != null) {
            // CRL delta
            flag = false;
        } else {
            // Presence du IDP
            if (idp != null) {
                // Onlys
                boolean[] onlys = CRLControl.getIssuingDP(x509Crl);
                boolean userCert = onlys[0];
                boolean caCert = onlys[1];
                // Either onlys[3], or onlys[0] or onlys[1], is enough to make the CRL partial.
                if (onlys[3]) {
                    flag = true;
                }
                if (userCert || caCert) {
                    flag = true;
                }
            } else {
                // CRL complete
                flag = false;
            }
        }
        return flag;
    }

    /**
     * main.
     * 
     * @param args
     *            arguments
     */
    public static void main(final String[] args) {
        // Loads the CRL file named by args[0] and imports it with fixed ids: idca 3, idcrl 4,
        // idcaRoot 3.
        ClientBasicConfigurator.configure("svc");
        System.setProperty("jboss.server.home.dir", "C:/usr/server/jboss-3.2.5/server/default");
        try {
            FileInputStream fis = new FileInputStream(args[0]);
            X509CRL crl = (X509CRL) LoadX509LargeCRL.getCrl(fis);
            fis.close();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            logger.info("crl file: " + df.format(crl.getThisUpdate()));

            // Calls importCRL directly, so the version, type and signature checks of importCRLFile
            // and the archiving are skipped.
            importCRL(crl, 3, 4, "testcrlalpha", 3);
            System.out.println("terminé !");
        } catch (Exception ex) {
            logger.error("main", ex);
        }
    }
}
