package svc.common.environment;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;

import org.apache.log4j.Logger;

import svc.common.tools.DBSource;

/**
 * EnvironmentFromDB
 *
 * Classe singleton pour recuperer les parametres de la table SVCPARAM
 */
public class EnvironmentFromDB {

  private static EnvironmentFromDB env = null;

  private static Logger logger = Logger.getLogger(EnvironmentFromDB.class);

  private static final String SQL_PARAM_TABLE = "select * from svcparam";

  private HashMap map = null;

  private EnvironmentFromDB(Connection conn) {
    //on lit la table SVCPARAM
    Statement stmt = null;
    ResultSet rs = null;
    map = new HashMap();
    try {
      stmt = conn.createStatement();
      rs = stmt.executeQuery(SQL_PARAM_TABLE);
      // Only the first row is read. Extra rows are ignored, and an empty table leaves the map
      // empty.
      if (rs.next()) { //un seul enregistrement -> if et pas while
        ResultSetMetaData rsmd = rs.getMetaData();
        int cols = rsmd.getColumnCount();
        for (int i = 1; i <= cols; i++) {
          // Keys are upper-cased column names, so the getters do not depend on the case the driver
          // reports.
          map.put(rsmd.getColumnName(i).toUpperCase(), rs.getObject(i));
        }
      }
    } catch (SQLException e) {
      // On failure the map is dropped, so that getInstance keeps no instance of a partial read.
      logger.error("mauvaise lecture des paramètres d'initialisation table SVCPARAM", e);
      map = null;
    } finally {
      DBSource.close(rs);
      DBSource.close(stmt);
    }
  }

  public static synchronized EnvironmentFromDB getInstance() {

    if (env == null) {
      Connection conn = DBSource.getBackOfficeConnection();
      // With no connection or a failed read, env stays null, getInstance returns null, and the
      // next call tries again.
      if (conn != null) env = new EnvironmentFromDB(conn);
      if (env != null && env.map == null) env = null;
      // The constructor has already copied every value into the map, so the connection is no
      // longer needed.
      DBSource.close(conn);
    }
    return env;
  }
  public String getSvccertname() {
    return (String) map.get("SVCCERTNAME");
  }
  public String getSvccertnum() {
    return (String) map.get("SVCCERTNUM");
  }
  public String getSvcissuerdn() {
    return (String) map.get("SVCISSUERDN");
  }
  public String getSvcsubject() {
    return (String) map.get("SVCSUBJECT");
  }
  public Timestamp getSvcbegindate() {

    return (Timestamp) map.get("SVCBEGINDATE");
  }
  public Timestamp getSvcenddate() {
    return (Timestamp) map.get("SVCENDDATE");
  }
  public String getSvcski() {
    return (String) map.get("SVCSKI");
  }
  public String getSvcaki() {
    return (String) map.get("SVCAKI");
  }
  public String getSvckeyusage() {
    return (String) map.get("SVCKEYUSAGE");
  }
  public String getSvcextkeyusage() {
    return (String) map.get("SVCEXTKEYUSAGE");
  }
  public long getCrlsize() {
    // Throws NullPointerException when CRLSIZE is absent, and ClassCastException if the driver
    // returns another numeric type. The String and Timestamp casts above depend on driver types in
    // the same way.
    return ((BigDecimal) map.get("CRLSIZE")).longValue();
  }
}
