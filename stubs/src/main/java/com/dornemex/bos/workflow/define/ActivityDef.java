package com.dornemex.bos.workflow.define;

import java.util.Locale;

/**
 * Stand-in for the host's activity definition: id, name, header, business type and the
 * transitions in and out.
 */
public class ActivityDef {
    private final String id;
    private final String name;
    private final ActivityHeaderDef activityHeader = new ActivityHeaderDef();
    private final TransitionCollection incomingTransitions = new TransitionCollection();
    private final TransitionCollection outgoingTransitions = new TransitionCollection();

    private com.dornemex.bos.workflow.wfdesigner.WfBizType bizType;

    public ActivityDef(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName(Locale locale) {
        return name;
    }

    public ActivityHeaderDef getActivityHeader() {
        return activityHeader;
    }

    public TransitionCollection getIncomingTransitions() {
        return incomingTransitions;
    }

    public TransitionCollection getOutgoingTransitions() {
        return outgoingTransitions;
    }

    public com.dornemex.bos.workflow.wfdesigner.WfBizType getBizType() {
        return bizType;
    }

    public void setBizType(com.dornemex.bos.workflow.wfdesigner.WfBizType bizType) {
        this.bizType = bizType;
    }
}
