package com.dornemex.bos.workflow.enactment;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.AssignmentInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's task buffer: the active tasks the cache manager loaded, found again by
 * data center, bill and user (and business function); a completed task leaves it.
 */
public class BufferedAssignmentChecker {
    private static final Map<String, WfAssignment> BUFFER = new HashMap<String, WfAssignment>();

    private final Context ctx;

    public BufferedAssignmentChecker(Context ctx) {
        this.ctx = ctx;
    }

    public static synchronized void remember(Context ctx, WfAssignment assignment) {
        AssignmentInfo a = assignment.getMeta();
        BUFFER.put(key(ctx, a.getBizObjectIds(), a.getUserId()), assignment);
        BUFFER.put(key(ctx, a.getBizObjectIds(), a.getUserId(), a.getString("bizPackage"), a.getString("bizFunction"),
                a.getString("bizOperation")), assignment);
    }

    public static synchronized void forget(WfAssignment assignment) {
        BUFFER.values().removeIf(a -> a.getId().equals(assignment.getId()));
    }

    public WfAssignment checkAssignmentInCache(String bizObjId, String userId) {
        synchronized (BufferedAssignmentChecker.class) {
            return BUFFER.get(key(ctx, bizObjId, userId));
        }
    }

    public WfAssignment checkAssignmentInCache(String bizObjId, String userId, String packageName,
            String functionName, String operation) {
        synchronized (BufferedAssignmentChecker.class) {
            return BUFFER.get(key(ctx, bizObjId, userId, packageName, functionName, operation));
        }
    }

    private static String key(Context ctx, String... parts) {
        return (ctx == null ? null : ctx.getAIS()) + "|" + String.join("|", parts);
    }
}
