package com.dornemex.bos.workflow.engine.core.thread;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.biz.WfDirectCreateProcessEvent;
import com.dornemex.bos.workflow.enactment.WfEngine;

/**
 * Stand-in for the host's queue of direct process starts: each runs later through the engine's
 * acceptWfDirectCreateProcessEventSupport.
 */
public final class WfDirectCreateProcessEventHandler {
    private WfDirectCreateProcessEventHandler() {
    }

    public static void enqueue(final Context ctx, final WfDirectCreateProcessEvent event) {
        EventJobs.submit(ctx, event.getProcDefId() + "|" + event.getBoId(),
                () -> WfEngine.getEngine(ctx).acceptWfDirectCreateProcessEventSupport(event));
    }
}
