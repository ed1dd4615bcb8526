package com.dornemex.bos.workflow.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's login helper: simulateLogin logs the context's caller in, taking the
 * user's name from T_PM_USER when the user is there.
 */
public final class PermissionUtil {
    private PermissionUtil() {
    }

    public static void simulateLogin(Context ctx) throws BOSException {
        List rows = SQL.executeQuery(ctx, "select FNAME from T_PM_USER where FID = ?",
                new int[] { Types.VARCHAR }, new Object[] { ctx.getCaller().toString() });
        if (!rows.isEmpty()) {
            ctx.setUserName((String) ((Map) rows.get(0)).get("fname"));
        }
    }
}
