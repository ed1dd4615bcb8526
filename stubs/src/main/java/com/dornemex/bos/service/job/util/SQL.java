package com.dornemex.bos.service.job.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.host.HostDb;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's SQL helper: runs SQL on the context's data center; a query gives one
 * map a row, keyed by lower-case column name.
 */
public final class SQL {
    private SQL() {
    }

    public static List executeQuery(Context ctx, String sql) throws BOSException {
        return executeQuery(ctx, sql, new int[0], new Object[0]);
    }

    public static List executeQuery(Context ctx, String sql, int[] types, Object[] params) throws BOSException {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try (Connection conn = HostDb.getConnection(ctx.getAIS());
             PreparedStatement ps = prepare(conn, sql, types, params);
             ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    Object v = rs.getObject(c);
                    row.put(md.getColumnLabel(c).toLowerCase(), v instanceof Clob ? rs.getString(c) : v);
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new BOSException(e);
        }
        return rows;
    }

    public static int executeUpdate(Context ctx, String sql, int[] types, Object[] params) throws BOSException {
        try (Connection conn = HostDb.getConnection(ctx.getAIS());
             PreparedStatement ps = prepare(conn, sql, types, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new BOSException(e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, int[] types, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                ps.setNull(i + 1, types[i]);
            } else {
                ps.setObject(i + 1, params[i], types[i]);
            }
        }
        return ps;
    }
}
