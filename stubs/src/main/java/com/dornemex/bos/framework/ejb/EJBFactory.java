package com.dornemex.bos.framework.ejb;

import com.dornemex.bos.Context;
import com.dornemex.host.HostDb;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the host's EJB factory: a connection to the context's data center.
 */
public final class EJBFactory {
    private EJBFactory() {
    }

    public static Connection getConnection(Context ctx) throws SQLException {
        return HostDb.getConnection(ctx.getAIS());
    }
}
