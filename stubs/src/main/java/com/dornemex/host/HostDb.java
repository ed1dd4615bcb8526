package com.dornemex.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host's databases: the database of each data center (AIS). The URL is the setting
 * "host.db.url.AIS", else "host.db.url" with {ais} replaced, else an in-memory H2 database in
 * MSSQLServer mode. host-schema.sql is applied once per database.
 */
public final class HostDb {
    private static final Set<String> READY = new HashSet<String>();

    private HostDb() {
    }

    public static String url(String ais) {
        String name = ais == null || ais.length() == 0 ? "default" : ais;
        String url = System.getProperty("host.db.url." + name,
                System.getProperty("host.db.url", "jdbc:h2:mem:{ais};MODE=MSSQLServer;DB_CLOSE_DELAY=-1"));
        return url.replace("{ais}", name);
    }

    public static Connection getConnection(String ais) throws SQLException {
        String url = url(ais);
        Connection conn = DriverManager.getConnection(url, "sa", "");
        synchronized (READY) {
            if (READY.add(url)) {
                applySchema(conn);
            }
        }
        return conn;
    }

    private static void applySchema(Connection conn) throws SQLException {
        String sql;
        try (InputStream in = HostDb.class.getResourceAsStream("/host-schema.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("host-schema.sql not readable", e);
        }
        try (Statement st = conn.createStatement()) {
            for (String part : sql.split(";")) {
                String stmt = part.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (stmt.length() > 0) {
                    st.execute(stmt);
                }
            }
        }
    }
}
