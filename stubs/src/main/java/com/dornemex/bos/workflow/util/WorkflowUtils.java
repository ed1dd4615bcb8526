package com.dornemex.bos.workflow.util;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.bos.workflow.metas.ProcessInstEventEnum;
import com.dornemex.util.StringUtils;

/**
 * Stand-in for the host's workflow helper: logs a failure against a process instance.
 */
public final class WorkflowUtils {
    private WorkflowUtils() {
    }

    public static void logProcessException(String procInstId, WfEngine engine, Throwable t, ProcessInstEventEnum event)
            throws WfException {
        engine.getWfLogger().addWfProcessInstLog(LogTypeEnum.ERROR, event, procInstId, StringUtils.stackToString(t));
    }
}
