package com.dornemex.bos.workflow.engine.core.thread;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.AssignmentInfo;

import java.util.Map;

/**
 * Stand-in for the host's queued task execution: the stand-in queues none, so every task runs on
 * the caller's thread.
 */
public final class WfAssignExecutor {
    private WfAssignExecutor() {
    }

    public static boolean enqueue(Context ctx, Map boMap, AssignmentInfo assignmentInfo) {
        return false;
    }
}
