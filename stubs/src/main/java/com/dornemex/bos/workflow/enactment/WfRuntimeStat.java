package com.dornemex.bos.workflow.enactment;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's runtime statistics: the number of tasks and process starts handled.
 */
public final class WfRuntimeStat {
    private static final AtomicLong ASSIGN_COUNT = new AtomicLong();

    private WfRuntimeStat() {
    }

    public static void incAssignCount() {
        ASSIGN_COUNT.incrementAndGet();
    }

    public static long getAssignCount() {
        return ASSIGN_COUNT.get();
    }
}
