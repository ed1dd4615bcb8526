package com.dornemex.bos.workflow;

import com.dornemex.bos.workflow.biz.BizProcInfo;

import java.io.Serializable;

/**
 * Stand-in for the host's submit result: success, and the candidate definitions when a bill
 * without a task matched none or several.
 */
public class SubmitAssignResult implements Serializable {
    private final boolean success;
    private final BizProcInfo[] bizProcInfos;

    public SubmitAssignResult(boolean success, BizProcInfo[] bizProcInfos) {
        this.success = success;
        this.bizProcInfos = bizProcInfos;
    }

    public boolean isSuccess() {
        return success;
    }

    public BizProcInfo[] getBizProcInfos() {
        return bizProcInfos;
    }
}
