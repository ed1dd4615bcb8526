package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's process events: the names process event handlers register under.
 */
public final class ProcessEvent extends Enum {
    public static final ProcessEvent OnProcessAborted = new ProcessEvent("OnProcessAborted");
    public static final ProcessEvent OnProcessComplete = new ProcessEvent("OnProcessComplete");
    public static final ProcessEvent OnProcessTerminated = new ProcessEvent("OnProcessTerminated");

    private ProcessEvent(String name) {
        super(name);
    }

    public static ProcessEvent getEnum(String name) {
        return (ProcessEvent) getEnum(ProcessEvent.class, name);
    }
}
