package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's transition condition types.
 */
public final class ConditionType extends Enum {
    public static final ConditionType NONE = new ConditionType("NONE");
    public static final ConditionType CONDITION = new ConditionType("CONDITION");

    private ConditionType(String name) {
        super(name);
    }
}
