package com.dornemex.bos.workflow.engine.core;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;
import com.dornemex.bos.workflow.WfException;

import java.sql.Types;

/**
 * Stand-in for the host's process mutexes: a process instance being worked on holds a row in
 * T_WFR_MUTEX named by its id; init at engine start drops the rows a previous run left.
 */
public final class Mutex {
    private Mutex() {
    }

    public static void init(Context ctx) throws WfException {
        try {
            SQL.executeUpdate(ctx, "delete from T_WFR_MUTEX", new int[0], new Object[0]);
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }

    public static String getMutex(Context ctx, String procInstId) {
        return procInstId;
    }

    public static boolean exists(Context ctx, String mutex) throws WfException {
        try {
            return !SQL.executeQuery(ctx, "select FMUTEX from T_WFR_MUTEX where FMUTEX = ?",
                    new int[] { Types.VARCHAR }, new Object[] { mutex }).isEmpty();
        } catch (BOSException e) {
            throw new WfException(e);
        }
    }
}
