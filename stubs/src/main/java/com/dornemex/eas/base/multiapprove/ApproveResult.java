package com.dornemex.eas.base.multiapprove;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's approval result: "true" (passed) or "false" (not passed), the text an
 * approval carries and the engine reads back as a boolean.
 */
public class ApproveResult extends Enum {
    public static final ApproveResult PASS = new ApproveResult("true");
    public static final ApproveResult NOT_PASS = new ApproveResult("false");

    private ApproveResult(String name) {
        super(name);
    }

    public static ApproveResult getEnum(String name) {
        return (ApproveResult) getEnum(ApproveResult.class, name);
    }
}
