package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's execution modes of a subflow activity.
 */
public final class ExecutionMode extends Enum {
    public static final ExecutionMode SYNCHR = new ExecutionMode("SYNCHR");

    private ExecutionMode(String name) {
        super(name);
    }
}
