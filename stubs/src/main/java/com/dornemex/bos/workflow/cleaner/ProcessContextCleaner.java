package com.dornemex.bos.workflow.cleaner;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.service.job.util.SQL;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's process context cleaner: enqueue drops, on a daemon thread, the
 * context rows (T_WFR_PROCCONTEXT) of process instances that are closed.
 */
public final class ProcessContextCleaner {
    private static final Logger logger = Logger.getLogger(ProcessContextCleaner.class);

    private ProcessContextCleaner() {
    }

    public static void enqueue(final Context ctx) {
        Thread t = new Thread(() -> {
            try {
                SQL.executeUpdate(ctx, "delete from T_WFR_PROCCONTEXT where FPROCINSTID in"
                        + " (select FPROCINSTID from T_WFR_PROCINST where FSTATE like 'closed%')", new int[0], new Object[0]);
            } catch (BOSException e) {
                logger.warn("process context clean failed for " + ctx.getAIS(), e);
            }
        }, "ProcessContextCleaner_" + ctx.getAIS());
        t.setDaemon(true);
        t.start();
    }
}
