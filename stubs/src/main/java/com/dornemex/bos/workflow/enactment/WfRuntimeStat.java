package com.dornemex.bos.workflow.enactment;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's runtime statistics: it counts the tasks and process starts handled.
 */
public final class WfRuntimeStat {
    private static final AtomicLong ASSIGN_COUNT = new AtomicLong();

    private WfRuntimeStat() {
    }

    public static void incAssignCount() {
        ASSIGN_COUNT.incrementAndGet();
    }
}
