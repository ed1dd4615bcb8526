package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's activity events: the names activity event handlers register under.
 */
public final class ActivityEvent extends Enum {
    public static final ActivityEvent OnActivitiyInit = new ActivityEvent("OnActivitiyInit");

    private ActivityEvent(String name) {
        super(name);
    }

    public static ActivityEvent getEnum(String name) {
        return (ActivityEvent) getEnum(ActivityEvent.class, name);
    }
}
