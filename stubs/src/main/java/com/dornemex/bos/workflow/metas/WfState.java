package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's states of process and activity instances, named as stored in FSTATE.
 */
public final class WfState extends Enum {
    public static final WfState COMPLETED = new WfState("closed.completed");

    private WfState(String name) {
        super(name);
    }
}
