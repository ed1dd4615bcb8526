package com.dornemex.eas.base.multiapprove;

import com.dornemex.bos.dao.AbstractObjectValue;
import com.dornemex.bos.util.BOSObjectType;

/**
 * Stand-in for the host's manual decision of a task: a value map (the task, the decision chosen,
 * the opinion) handed to the engine as the business object of the submit, so a decision
 * activity's output parameter (property "decision") reads it.
 */
public class ManualDecisionInfo extends AbstractObjectValue {
    public BOSObjectType getBOSType() {
        return new BOSObjectType("8E1E7A6D");
    }

    public void setAssignment(String assignment) {
        put("assignment", assignment);
    }

    public void setDecision(String decision) {
        put("decision", decision);
    }

    public void setOpinion(String opinion) {
        put("opinion", opinion);
    }
}
