/*
 * A plain bean with no logic. As WfInvokeTool.getApprovalRecord fills it, each field comes from
 * one row of T_BAS_MULTIAPPROVE joined with its task and its creator.
 */
package com.dornemex.bos.workflow.thirdInvoke;

/**
 * One approval of a process: the approval record id, the process and task, the activity, the
 * approver, the time, the opinion, the result, the decision item and whether it passed.
 */
public class ApprovalRecordInfo {
    /**
     * The FID of the T_BAS_MULTIAPPROVE row.
     */
    private String id;
    private String procInstId;
    private String assignId;
    /**
     * The activity's name in the locale of the context that read it.
     */
    private String activityNode;
    /**
     * The approver's user name; null when no user matches the record's creator.
     */
    private String approver;
    /**
     * Text in yyyy-MM-dd HH:mm:ss form, or null.
     */
    private String approveTime;
    /**
     * The opinion column of the context's language.
     */
    private String approveOpinion;
    /**
     * "Approve" or "Reject", derived from pass when the record is built; the setters here do not
     * keep the two in step.
     */
    private String approveResult;
    /**
     * The handler content text of the record.
     */
    private String approveDecisionItem;
    private boolean pass;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(String procInstId) {
        this.procInstId = procInstId;
    }

    public String getAssignId() {
        return assignId;
    }

    public void setAssignId(String assignId) {
        this.assignId = assignId;
    }

    public String getActivityNode() {
        return activityNode;
    }

    public void setActivityNode(String activityNode) {
        this.activityNode = activityNode;
    }

    public String getApprover() {
        return approver;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public String getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(String approveTime) {
        this.approveTime = approveTime;
    }

    public String getApproveOpinion() {
        return approveOpinion;
    }

    public void setApproveOpinion(String approveOpinion) {
        this.approveOpinion = approveOpinion;
    }

    public String getApproveResult() {
        return approveResult;
    }

    public void setApproveResult(String approveResult) {
        this.approveResult = approveResult;
    }

    public String getApproveDecisionItem() {
        return approveDecisionItem;
    }

    public void setApproveDecisionItem(String approveDecisionItem) {
        this.approveDecisionItem = approveDecisionItem;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }
}
