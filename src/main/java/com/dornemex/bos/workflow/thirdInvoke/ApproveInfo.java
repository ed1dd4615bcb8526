package com.dornemex.bos.workflow.thirdInvoke;

/**
 * An approval a third party submits for a task: who approves, pass or not, the opinion and the
 * decision item chosen (its number and text).
 */
public class ApproveInfo {
    private String assignId;
    private String userId;
    private boolean pass;
    private String opinion;
    private int handlerOpinion;
    private String handlerContent;

    public String getAssignId() {
        return assignId;
    }

    public void setAssignId(String assignId) {
        this.assignId = assignId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public int getHandlerOpinion() {
        return handlerOpinion;
    }

    public void setHandlerOpinion(int handlerOpinion) {
        this.handlerOpinion = handlerOpinion;
    }

    public String getHandlerContent() {
        return handlerContent;
    }

    public void setHandlerContent(String handlerContent) {
        this.handlerContent = handlerContent;
    }
}
