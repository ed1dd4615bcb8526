package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's opinion record types.
 */
public final class OptionType extends Enum {
    public static final OptionType submit = new OptionType("submit");

    private OptionType(String name) {
        super(name);
    }
}
