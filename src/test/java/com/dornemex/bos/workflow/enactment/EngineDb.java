/*
 * Test helper that gives each test a data center name of its own and builds a Context for the
 * fixed administrator in the China locale. It writes or counts rows in that data center's
 * database. Each sql or count call opens its own connection, binds the arguments in order and
 * closes everything afterwards, so calls share no database state except the data itself.
 */
package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.host.HostDb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

/** Test help: a data center of its own for each test, and rows put in or read from its database. */
final class EngineDb {
    static final String ADMIN = "00000000-0000-0000-0000-00000000000013B7DE7F";
    /**
     * Shared counter, guarded by the class lock that newAis takes.
     */
    private static int next;

    private EngineDb() {
    }

    static synchronized String newAis(String prefix) {
        // "design" gives something like "design1_" followed by the nano time, so names stay
        // distinct across tests and across runs.
        return prefix + (++next) + "_" + System.nanoTime();
    }

    static Context context(String ais) {
        return new Context(new ObjectUuidPK(ADMIN), "eas", ais, Locale.CHINA);
    }

    static void sql(String ais, String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are numbered from 1, so the first argument fills the first "?".
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    static int count(String ais, String sql, Object... args) throws Exception {
        try (Connection cn = HostDb.getConnection(ais); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Rows are counted one by one instead of reading a COUNT result, so any select
                // list works and a query with no match gives 0.
                int n = 0;
                while (rs.next()) {
                    n++;
                }
                return n;
            }
        }
    }
}
