package svc.common.tools;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import svc.common.environment.Environment;
import svc.common.snmp.SnmpTrapper;

/**
 * Connection helpers: a JNDI datasource first, direct JDBC from Environment as a fallback, and
 * close methods that never throw.
 */
public final class DBSource {
    private static Logger logger = Logger.getLogger(DBSource.class);
    //source de donnees global a l'application
    private static DataSource ds = null;


    private DBSource() {}

    /**
     * Obtient une connexion SQL directe par jdbc.
     *
     * @param connectingString url de connexion jdbc
     * @param jdbcDriver classe du driver jdbc
     * @param jdbcUser utilisateur
     * @param jdbcPasswd mot de passe
     * @throws ClassNotFoundException si le driver est introuvable
     * @throws SQLException si la connexion n'a fonctionné.
     * @return Connection
     */
    public static Connection getSQLConnection(String connectingString,String jdbcDriver, String jdbcUser, String jdbcPasswd)
  throws ClassNotFoundException, SQLException
    {

  Connection res = null;

  try
  {
      Class.forName(jdbcDriver);
      System.out.println(connectingString);
      res = DriverManager.getConnection(connectingString, jdbcUser, jdbcPasswd);
  }
  catch (ClassNotFoundException e)
  {
      logger.error("Failed to find jdbc driver class: " + jdbcDriver);
      throw e;
  }
  catch (SQLException e)
  {
      logger.error("Failed to establish a jdbc connection to: " + connectingString);
      throw e;
  }

  return res;

    }



    /**
     * Returns null, without throwing, when the driver class is missing or the connection fails.
     */
    private static Connection getJdbcConnection()
    {
  Connection res = null;
  String jdbcDriver = Environment.getInstance().getJdbcDriver();
  String jdbcURL = Environment.getInstance().getJdbcURL();
  String jdbcUser = Environment.getInstance().getJdbcUser();
  String jdbcPasswd = Environment.getInstance().getJdbcPassword();
  try
  {
      Class.forName(jdbcDriver);
      res = DriverManager.getConnection(jdbcURL, jdbcUser, jdbcPasswd);

      // Logged as a warning with the URL actually reached, read from the connection metadata.
      String message = "Datasource is not available, using direct jdbc to connect to\n" + res.getMetaData().getURL();
      logger.warn(message);
  }
  catch (ClassNotFoundException e)
  {
      logger.fatal("Failed to find jdbc driver class: " + jdbcDriver);
  }
  catch (SQLException e)
  {
      logger.error("Failed to establish a jdbc connection to: " + jdbcURL);
  }
  return res;

    }


    /**
     * ferme un resultset
     * @param results le resultat a fermer
     */
    public static void close(ResultSet results) {

        // Null is ignored and close failures are only logged, so these methods can be called in
        // finally blocks on partly opened resources.
        if (results != null) {
            try {
                results.close();
            } catch (SQLException ex) {
                logger.warn("echec de la fermeture d'un resultset");
            } finally {
                // Clears only the local parameter; the caller's variable still refers to the
                // closed object.
                results = null;
            }
        }
    }

    /**
     * ferme un PreparedStatement
     * @param st le statement a fermer
     */
    public static void close(PreparedStatement st) {

        if (st != null) {
            try {
                st.close();
            } catch (SQLException ex) {
                logger.warn("echec de la fermeture d'un PreparedStatement");
            } finally {
                st = null;
            }
        }
    }

    /**
     * ferme un CallableStatement
     * @param st le statement a fermer
     */
    public static void close(CallableStatement st) {

        if (st != null) {
            try {
                st.close();
            } catch (SQLException ex) {
                logger.warn("echec de la fermeture d'un CallableStatement");
            } finally {
                st = null;
            }
        }
    }
    /**
     * ferme un statement
     * @param st le statement a fermer
     */
    public static void close(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (SQLException ex) {
                logger.warn("echec de la fermeture d'un statement");
            } finally {
                st = null;
            }
        }
    }

    /**
     * ferme une connection
     * @param connection la connection a fermer
     */
    public static void close(Connection connection) {

        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                logger.warn("echec de la fermeture d'une connection");
            } finally {
                connection = null;
            }
        }
    }

    public static Connection getFrontOfficeConnection() {
        Connection connection=null;
        // Returns null on failure after sending a CRITICAL trap for cause
        // "svcresponderbddconnect".
        try {
            connection=getConnection();
        } catch (SQLException ex) {
            logger.error("connection à la base impossible");
            new SnmpTrapper().trap("BDfrontoffice","svcresponderbddconnect", SnmpTrapper.CRITICAL);
        }

        return connection;
    }

    public static Connection getBackOfficeConnection() {
        Connection connection=null;

        // Same datasource as the front office; only the trap service name and cause differ.
        try {
            connection=getConnection();
        } catch (SQLException ex) {
            logger.error("connection à la base impossible");
            new SnmpTrapper().trap("BDbackoffice","crlprocessbddconnect", SnmpTrapper.CRITICAL);
        }

        return connection;
    }


    /**
     * permet d'etablir une connection a la base de donnees.
     * @return une connexion a la base de donnees
     * @throws SQLException si une erreur survient
     */
    private static Connection getConnection() throws SQLException {
        Connection connection;
        try {
            Context ctx = new InitialContext();

            //recherche du datasource global de la connection
            if (ds==null) {
                // Cached after the first successful lookup, so later calls skip JNDI.
                ds = (DataSource) ctx.lookup("java:/DGIOracleDS");
            }
            connection=ds.getConnection();
        } catch (NamingException ex) {
            // Without debug logging a naming failure becomes an SQLException, which callers turn
            // into a trap; with debug logging direct JDBC is tried instead and may return null
            // without any trap.
            if (!logger.isDebugEnabled()) {
                logger.fatal("impossible d'obtenir une connection par le datasource java:/DGIOracleDS",ex);
                throw new SQLException(ex.getMessage());
            }
            //test de la connection a partir du jdbc
            connection = getJdbcConnection();
        }
        return connection;
    }
}
