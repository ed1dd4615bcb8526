package com.dornemex.bos.workflow.engine.core.thread;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.biz.WfBizEvent;
import com.dornemex.bos.workflow.enactment.WfEngine;

/**
 * Stand-in for the host's queue of task submit events: each runs later through the engine's
 * acceptEventSupport.
 */
public final class WfAssignEventHandler {
    private WfAssignEventHandler() {
    }

    public static void enqueue(final Context ctx, final WfBizEvent event) {
        EventJobs.submit(ctx, event.getId(), () -> WfEngine.getEngine(ctx).acceptEventSupport(event));
    }
}
