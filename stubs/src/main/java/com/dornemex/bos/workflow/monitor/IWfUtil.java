package com.dornemex.bos.workflow.monitor;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's workflow monitor service.
 */
public interface IWfUtil {
    /** The id of the bill's newest process instance, or null. */
    String getProcInstId(String billId) throws BOSException;

    /** The attachment permission mode of the approval activity of a task. */
    String getApproveActPermissionMode(String assignId) throws WfException;

    /** Moves the process from its open activities to the target activity, recording the comment. */
    void jumpTo(String procInstId, String targetActDefId, String comment) throws WfException, BOSException;
}
