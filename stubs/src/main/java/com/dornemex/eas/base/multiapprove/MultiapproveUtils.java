package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's approval helper: the countersign result of tasks, one row per task
 * that has an approval in T_BAS_MULTIAPPROVE: the task id and whether its approval passed.
 */
public final class MultiapproveUtils {
    private MultiapproveUtils() {
    }

    public static Object[][] getCountersignResult(Context ctx, String billId, Set assignIds) throws BOSException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object id : assignIds) {
            List found = SQL.executeQuery(ctx, "select FISPASS from T_BAS_MULTIAPPROVE where FASSIGNMENT = ?",
                    new int[] { Types.VARCHAR }, new Object[] { id });
            if (!found.isEmpty()) {
                rows.add(new Object[] { id, Boolean.valueOf((String) ((Map) found.get(found.size() - 1)).get("fispass")) });
            }
        }
        return rows.toArray(new Object[0][]);
    }
}
