package com.dornemex.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the host's JDBC helper: closes result sets, statements and connections quietly.
 */
public final class SQLUtils {
    private SQLUtils() {
    }

    public static void cleanup(Connection cn) {
        cleanup(null, null, cn);
    }

    public static void cleanup(ResultSet rs, Statement smt, Connection cn) {
        try {
            if (rs != null) {
                rs.close();
            }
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
