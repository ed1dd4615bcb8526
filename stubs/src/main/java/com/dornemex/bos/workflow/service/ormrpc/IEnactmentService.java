package com.dornemex.bos.workflow.service.ormrpc;

import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.SubmitAssignResult;
import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.biz.BizProcInfo;

import java.util.Map;

/**
 * Stand-in for the host's workflow enactment service.
 */
public interface IEnactmentService {
    /** The decisions of a multi-approve task: "number;description;type;" items joined by ":". */
    String getMultiApproveDecision(String assignmentId) throws WfException;

    /** Submits a task (or starts a process for a bill without one) through the engine. */
    SubmitAssignResult submitAssignment(Map boMap, String userId, String packageName, String functionName,
            String actionName, AssignmentInfo assignmentInfo, BizProcInfo bizProcInfo) throws WfException;
}
