package com.dornemex.bos.workflow.util;

import com.dornemex.bos.Context;
import com.dornemex.host.HostDb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the host's workflow database helper: a connection to the context's data center,
 * and closing quietly.
 */
public final class WfDbUtil {
    private WfDbUtil() {
    }

    public static Connection getConnection(Context ctx) throws SQLException {
        return HostDb.getConnection(ctx.getAIS());
    }

    public static void cleanup(Statement smt, Connection cn) {
        try {
            if (smt != null) {
                smt.close();
            }
            if (cn != null) {
                cn.close();
            }
        } catch (SQLException e) {
            // closing quietly
        }
    }
}
