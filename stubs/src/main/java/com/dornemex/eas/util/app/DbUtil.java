package com.dornemex.eas.util.app;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.host.HostDb;
import com.dornemex.jdbc.rowset.IRowSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's query helper: runs a parameterised query on the context's data center
 * and hands back the rows as a disconnected row set.
 */
public final class DbUtil {
    private DbUtil() {
    }

    public static IRowSet executeQuery(Context ctx, String sql) throws BOSException {
        return executeQuery(ctx, sql, new Object[0]);
    }

    public static IRowSet executeQuery(Context ctx, String sql, Object[] params) throws BOSException {
        final List<String[]> rows = new ArrayList<String[]>();
        final List<String> names = new ArrayList<String>();
        try (Connection conn = HostDb.getConnection(ctx.getAIS());
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    names.add(md.getColumnLabel(c).toUpperCase());
                }
                while (rs.next()) {
                    String[] row = new String[names.size()];
                    for (int c = 0; c < row.length; c++) {
                        row[c] = rs.getString(c + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        }
        return new IRowSet() {
            private int at = -1;

            public boolean next() {
                return ++at < rows.size();
            }

            public String getString(int column) {
                return rows.get(at)[column - 1];
            }

            public String getString(String column) throws SQLException {
                int c = names.indexOf(column.toUpperCase());
                if (c < 0) {
                    throw new SQLException("no column " + column);
                }
                return rows.get(at)[c];
            }

            public int getInt(String column) throws SQLException {
                String v = getString(column);
                return v == null ? 0 : Integer.parseInt(v.trim());
            }
        };
    }
}
