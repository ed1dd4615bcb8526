package com.dornemex.bos.workflow.service.ormrpc;

import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's workflow enactment service.
 */
public interface IEnactmentService {
    /** The decisions of a multi-approve task: "number;description;type;" items joined by ":". */
    String getMultiApproveDecision(String assignmentId) throws WfException;
}
