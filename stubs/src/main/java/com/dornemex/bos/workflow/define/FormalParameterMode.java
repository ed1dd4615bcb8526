package com.dornemex.bos.workflow.define;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's parameter modes.
 */
public final class FormalParameterMode extends Enum {
    public static final FormalParameterMode OUT = new FormalParameterMode("OUT");
    public static final FormalParameterMode INOUT = new FormalParameterMode("INOUT");

    private FormalParameterMode(String name) {
        super(name);
    }
}
