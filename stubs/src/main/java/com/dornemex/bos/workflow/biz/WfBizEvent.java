package com.dornemex.bos.workflow.biz;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's business event handed to the engine: a bill's function and operation
 * by a user, with or without a task, plus extended properties.
 */
public class WfBizEvent implements Serializable {
    private final String id;
    private final String boId;
    private final String funcName;
    private final String operationName;
    private final String userId;
    private final String assignmentId;
    private Object[] params;
    private String boundBoId;
    private Map<String, Object> extendProperties = new HashMap<String, Object>();

    public WfBizEvent(String id, String boId, String funcName, String operationName, String userId, String assignmentId) {
        this.id = id;
        this.boId = boId;
        this.funcName = funcName;
        this.operationName = operationName;
        this.userId = userId;
        this.assignmentId = assignmentId;
    }

    public String getId() {
        return id;
    }

    public String getBoId() {
        return boId;
    }

    public String getFuncName() {
        return funcName;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getUserId() {
        return userId;
    }

    public String getAssignmentId() {
        return assignmentId;
    }

    public Object[] getParams() {
        return params;
    }

    public Map<String, Object> getExtendProperties() {
        return extendProperties;
    }

    public Object getExtendProperty(String key) {
        return extendProperties == null ? null : extendProperties.get(key);
    }

    public void putExtendProperty(String key, Object value) {
        extendProperties.put(key, value);
    }

    public void setBoundBoId(String boundBoId) {
        this.boundBoId = boundBoId;
    }
}
