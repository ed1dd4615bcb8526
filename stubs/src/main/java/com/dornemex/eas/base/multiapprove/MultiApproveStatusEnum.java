package com.dornemex.eas.base.multiapprove;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's approval record status; an approval handed to the engine is SUBMIT.
 */
public class MultiApproveStatusEnum extends IntEnum {
    public static final MultiApproveStatusEnum SUBMIT = new MultiApproveStatusEnum("SUBMIT", 1);

    private MultiApproveStatusEnum(String name, int value) {
        super(name, value);
    }
}
