package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's process instance log events.
 */
public final class ProcessInstEventEnum extends Enum {
    public static final ProcessInstEventEnum COMMON = new ProcessInstEventEnum("COMMON");
    public static final ProcessInstEventEnum VIRTUALSUBMIT = new ProcessInstEventEnum("VIRTUALSUBMIT");

    private ProcessInstEventEnum(String name) {
        super(name);
    }
}
