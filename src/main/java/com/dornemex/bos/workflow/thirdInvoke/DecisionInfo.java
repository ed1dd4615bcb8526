package com.dornemex.bos.workflow.thirdInvoke;

/**
 * A manual decision a third party makes on a decision task: who decides, the decision chosen
 * and the opinion.
 */
public class DecisionInfo {
    private String assignId;
    private String userId;
    private String decision;
    private String opinion;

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

    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }
}
