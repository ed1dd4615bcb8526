package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's assignment events: the names assignment event handlers register under.
 */
public final class AssignmentEvent extends Enum {
    public static final AssignmentEvent OnAssignmentFailed = new AssignmentEvent("OnAssignmentFailed");

    private AssignmentEvent(String name) {
        super(name);
    }

    public static AssignmentEvent getEnum(String name) {
        return (AssignmentEvent) getEnum(AssignmentEvent.class, name);
    }
}
