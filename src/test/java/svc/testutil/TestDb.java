package svc.testutil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import svc.common.environment.Environment;

/**
 * The test database named by the test svc.properties (in-memory H2 through the Oracle stand-in).
 */
public final class TestDb {

	private TestDb() {
	}

	/** A new connection, as DBSource opens it (jdbc.* settings). */
	public static Connection connection() throws SQLException {
		Environment env = Environment.getInstance();
		try {
			Class.forName(env.getJdbcDriver());
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		return DriverManager.getConnection(env.getJdbcURL(), env.getJdbcUser(), env.getJdbcPassword());
	}

	/** Drops every table, row and alias, then runs the schema again (policy row 1, svcparam row). */
	public static void reset() throws SQLException {
		Connection c = connection();
		try {
			Statement st = c.createStatement();
			st.execute("DROP ALL OBJECTS");
			st.execute("RUNSCRIPT FROM 'classpath:svc-schema.sql'");
			st.close();
		} finally {
			c.close();
		}
	}
}
