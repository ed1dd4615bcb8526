package com.dornemex.bos.workflow.engine.core.thread;

import com.dornemex.bos.Context;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's dump of business object changes; the host's dump is not rebuilt, so
 * enqueue only logs the data center.
 */
public final class DumpBizAlterInfo {
    private static final Logger logger = Logger.getLogger(DumpBizAlterInfo.class);

    private DumpBizAlterInfo() {
    }

    public static void enqueue(Context ctx) {
        logger.info("business change dump queued for " + ctx.getAIS());
    }
}
