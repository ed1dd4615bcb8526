package com.dornemex.bos.workflow.biz;

import java.io.Serializable;

/**
 * Stand-in for the host's event that starts a given process definition for a bill directly.
 */
public class WfDirectCreateProcessEvent implements Serializable {
    private final String procDefId;
    private final String userId;
    private final String boId;

    public WfDirectCreateProcessEvent(String procDefId, String userId, String boId) {
        this.procDefId = procDefId;
        this.userId = userId;
        this.boId = boId;
    }

    public String getProcDefId() {
        return procDefId;
    }

    public String getUserId() {
        return userId;
    }

    public String getBoId() {
        return boId;
    }
}
