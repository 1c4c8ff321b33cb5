/*
 * Stand-in for the Oracle database (and its JDBC driver) that the code reaches through
 * java:/DGIOracleDS or the jdbc.* settings. Every statement goes to H2 (URL
 * jdbc:oraclestub:h2:...;MODE=Oracle, i.e. an H2 URL behind the prefix jdbc:oraclestub:); this
 * driver only adds the two Oracle behaviours H2 lacks: the statement "RENAME a TO b", and a
 * primary key's index named after its constraint (so "ALTER INDEX PK_x RENAME TO ..." works).
 */
package stubs.oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleStubDriver implements Driver {

	public static final String PREFIX = "jdbc:oraclestub:";

	private static final Pattern RENAME = Pattern.compile("^\\s*RENAME\\s+(\\S+)\\s+TO\\s+(\\S+)\\s*$",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern ADD_PK = Pattern.compile("CONSTRAINT\\s+(\\w+)\\s+PRIMARY\\s+KEY",
			Pattern.CASE_INSENSITIVE);

	static {
		try {
			DriverManager.registerDriver(new OracleStubDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection h2 = org.h2.Driver.load().connect("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) wrap(Connection.class, new Handler(h2, h2));
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** Oracle's "RENAME a TO b" in H2's words; any other statement unchanged. */
	static String toH2(String sql) {
		Matcher m = RENAME.matcher(sql);
		return m.matches() ? "ALTER TABLE " + m.group(1) + " RENAME TO " + m.group(2) : sql;
	}

	private static Object wrap(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class[] {type}, handler);
	}

	/** Passes each call to the H2 object; wraps the statements a connection makes. */
	private static final class Handler implements InvocationHandler {
		private final Object target;
		private final Connection h2;
		/** Names of the primary key constraints this statement adds. */
		private final List<String> primaryKeys = new ArrayList<String>();

		Handler(Object target, Connection h2) {
			this.target = target;
			this.h2 = h2;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			boolean sqlCall = name.startsWith("execute") || name.startsWith("prepare") || name.equals("addBatch");
			List<String> keys = primaryKeys;
			if (sqlCall && args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = toH2((String) args[0]);
				if (name.startsWith("prepare")) {
					keys = new ArrayList<String>();
				}
				Matcher m = ADD_PK.matcher((String) args[0]);
				while (m.find()) {
					keys.add(m.group(1).toUpperCase());
				}
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (result instanceof Statement) {
				Handler child = new Handler(result, h2);
				child.primaryKeys.addAll(keys);
				return wrap(method.getReturnType(), child);
			}
			if (name.startsWith("execute")) {
				nameIndexes();
			}
			return result;
		}

		/** Renames H2's index of each primary key added here to the constraint's name, as Oracle names it. */
		private void nameIndexes() throws SQLException {
			for (String constraint : primaryKeys) {
				PreparedStatement ps = h2.prepareStatement("select index_schema, index_name from information_schema.table_constraints"
						+ " where constraint_schema = schema() and constraint_name = ? and index_name <> constraint_name");
				try {
					ps.setString(1, constraint);
					ResultSet rs = ps.executeQuery();
					if (rs.next()) {
						Statement st = h2.createStatement();
						try {
							st.execute("ALTER INDEX \"" + rs.getString(1) + "\".\"" + rs.getString(2) + "\" RENAME TO \"" + constraint + "\"");
						} finally {
							st.close();
						}
					}
				} finally {
					ps.close();
				}
			}
		}
	}
}
