package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's transition: from one activity to another, under a condition.
 */
public class TransitionDef {
    private final ActivityDef from;
    private final ActivityDef to;
    private final ConditionDef condition = new ConditionDef();

    /** Links the two activities: the transition leaves from and enters to. */
    public TransitionDef(ActivityDef from, ActivityDef to) {
        this.from = from;
        this.to = to;
        from.getOutgoingTransitions().add(this);
        to.getIncomingTransitions().add(this);
    }

    public ActivityDef getFrom() {
        return from;
    }

    public ActivityDef getTo() {
        return to;
    }

    public ConditionDef getCondition() {
        return condition;
    }
}
