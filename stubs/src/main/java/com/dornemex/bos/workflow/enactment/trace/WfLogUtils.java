package com.dornemex.bos.workflow.enactment.trace;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's log helper: the number of a user (T_PM_USER), null when unknown.
 */
public final class WfLogUtils {
    private WfLogUtils() {
    }

    public static String getNumber(Context ctx, String userId) {
        try {
            List rows = SQL.executeQuery(ctx, "select FNUMBER from T_PM_USER where FID = ?",
                    new int[] { Types.VARCHAR }, new Object[] { userId });
            return rows.isEmpty() ? null : (String) ((Map) rows.get(0)).get("fnumber");
        } catch (BOSException e) {
            return null;
        }
    }
}
