package com.dornemex.bos.workflow.thirdInvoke;

import com.dornemex.bos.Context;

/**
 * A third-party entry point into the workflow engine: approve or decide a task, move a process
 * forward or back, and read a bill's approval and operation records as JSON.
 */
public interface IWfInvokeProvider {
    String getProviderName();

    /** Submits the approval of a task; returns the id of the approval record. */
    String approve(Context ctx, ApproveInfo info) throws Exception;

    boolean manualDecision(Context ctx, DecisionInfo info) throws Exception;

    void jump(Context ctx, String procInstId, String targetActDefId, String jumpComment) throws Exception;

    void back(Context ctx, String procInstId, String targetActDefId, String backComment) throws Exception;

    /** {"current":[...],"history":[...]} approval records of the bill's processes. */
    String approvalRecord(Context ctx, String billId) throws Exception;

    /** {"current":[...],"history":[...]} operation records of the bill's processes. */
    String operationRecord(Context ctx, String billId) throws Exception;
}
