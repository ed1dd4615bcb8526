package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's task (assignment) states, kept as ints in T_WFR_ASSIGN.FSTATE.
 */
public final class WfAssignmentState extends IntEnum {
    public static final WfAssignmentState ASSIGNED = new WfAssignmentState("assigned", 1);
    public static final WfAssignmentState ACCEPTED = new WfAssignmentState("accepted", 2);
    public static final WfAssignmentState PROCESSING = new WfAssignmentState("processing", 3);
    public static final WfAssignmentState COMPLETED = new WfAssignmentState("completed", 4);
    public static final WfAssignmentState CANCELED = new WfAssignmentState("canceled", 5);
    public static final WfAssignmentState REJECTED = new WfAssignmentState("rejected", 6);

    private WfAssignmentState(String name, int value) {
        super(name, value);
    }

    public static WfAssignmentState getEnum(int value) {
        return (WfAssignmentState) getEnum(WfAssignmentState.class, value);
    }
}
