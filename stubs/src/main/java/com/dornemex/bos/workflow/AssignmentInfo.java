package com.dornemex.bos.workflow;

import com.dornemex.bos.workflow.metas.AssignInfo;
import com.dornemex.bos.workflow.metas.WfAssignmentState;

import java.util.Locale;

/**
 * Stand-in for the host's task data: a row of T_WFR_ASSIGN read through the work item storer.
 * The bill ids are a comma list; the user is the performer's user id; the business package,
 * function and operation are those of the task's application.
 */
public class AssignmentInfo extends AssignInfo {
    public String getAssignmentId() {
        return getString("assignId");
    }

    public String getProcInstId() {
        return getString("procInstId");
    }

    public String getActInstId() {
        return getString("actInstId");
    }

    public String getActDefId() {
        return getString("actDefId");
    }

    public String getApplicationDefId() {
        return getString("applicationDefId");
    }

    public String getProcDefHashValue() {
        return getString("procDefHashValue");
    }

    public String getProcDefName(Locale locale) {
        return getString("procDefName");
    }

    public String getBizObjectIds() {
        return getString("bizObjId");
    }

    public String getUserId() {
        return getString("personUserId");
    }

    public WfAssignmentState getState() {
        return WfAssignmentState.getEnum(getInt("state"));
    }

    public void setState(WfAssignmentState state) {
        put("state", Integer.valueOf(state.getValue()));
    }

    public AssignInfo getAssignInfo() {
        return this;
    }

    public String getPerformerUserId() {
        return getString("personUserId");
    }

    public String getBizPackage() {
        return getString("bizPackage");
    }

    public String getBizFunction() {
        return getString("bizFunction");
    }

    public String getBizOperation() {
        return getString("bizOperation");
    }
}
