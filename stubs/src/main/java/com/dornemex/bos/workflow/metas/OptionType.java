package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's opinion record types: submit, and a process moved forward (jumpto) or
 * back (kickback) by the monitor.
 */
public final class OptionType extends Enum {
    public static final OptionType submit = new OptionType("submit");
    public static final OptionType jumpto = new OptionType("jumpto");
    public static final OptionType kickback = new OptionType("kickback");

    private OptionType(String name) {
        super(name);
    }
}
