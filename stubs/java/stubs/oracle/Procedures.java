/*
 * Stand-in for the two Oracle stored procedures the code calls ({ CALL getListTypeCRLFromCA(?) },
 * { CALL getCacInfo(?, ?, ?, ?) }): H2 aliases (src/main/resources/svc-schema.sql) on these
 * methods, which read the schema's tables.
 */
package stubs.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.h2.tools.SimpleResultSet;

public final class Procedures {

	private Procedures() {
	}

	/** Rows (type, idcrl) of the CRLs whose issuer is the CA idca. */
	public static ResultSet getListTypeCRLFromCA(Connection conn, int idca) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select type, idcrl from crl where idcrlissuer = ? order by idcrl");
		ps.setInt(1, idca);
		return ps.executeQuery();
	}

	/**
	 * The certification path of the CA idca (given as text) in validpath for (idvp, version,
	 * idtrustdom), root first: one row per CA with idca, dn, larstatus, certnum, enddate, data,
	 * pathorder (0 for the root) and isterminal. The path follows idobject -> idissuer until a CA
	 * is its own issuer or has no issuer; no row when the CA has no validpath entry.
	 */
	public static ResultSet getCacInfo(Connection conn, String id, String idvp, int version, String idtrustdom)
			throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("IDCA", Types.INTEGER, 10, 0);
		result.addColumn("DN", Types.VARCHAR, 512, 0);
		result.addColumn("LARSTATUS", Types.VARCHAR, 1, 0);
		result.addColumn("CERTNUM", Types.VARCHAR, 150, 0);
		result.addColumn("ENDDATE", Types.TIMESTAMP, 26, 0);
		result.addColumn("DATA", Types.VARBINARY, Integer.MAX_VALUE, 0);
		result.addColumn("PATHORDER", Types.INTEGER, 10, 0);
		result.addColumn("ISTERMINAL", Types.INTEGER, 10, 0);
		if ("jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
			// H2 asks for the columns only while it prepares the call
			return result;
		}

		PreparedStatement link = conn.prepareStatement("select idissuer, isterminal from validpath"
				+ " where idvp = ? and version = ? and idtrustdom = ? and idobject = ?");
		PreparedStatement caRow = conn.prepareStatement("select idca, dn, larstatus, certnum, enddate, data from ca where idca = ?");
		try {
			link.setString(1, idvp);
			link.setInt(2, version);
			link.setString(3, idtrustdom);
			// from the CA up to its root: {idca, isterminal}
			List<int[]> path = new ArrayList<int[]>();
			Set<Integer> seen = new HashSet<Integer>();
			Integer current = Integer.valueOf(id.trim());
			while (current != null && seen.add(current)) {
				link.setInt(4, current.intValue());
				ResultSet rs = link.executeQuery();
				if (!rs.next()) {
					break;
				}
				path.add(new int[] {current.intValue(), rs.getInt(2)});
				int issuer = rs.getInt(1);
				current = rs.wasNull() ? null : Integer.valueOf(issuer);
				rs.close();
			}
			for (int order = 0; order < path.size(); order++) {
				int[] ca = path.get(path.size() - 1 - order);
				caRow.setInt(1, ca[0]);
				ResultSet rs = caRow.executeQuery();
				if (rs.next()) {
					result.addRow(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getTimestamp(5),
							rs.getBytes(6), order, ca[1]);
				}
				rs.close();
			}
		} finally {
			link.close();
			caRow.close();
		}
		return result;
	}
}
