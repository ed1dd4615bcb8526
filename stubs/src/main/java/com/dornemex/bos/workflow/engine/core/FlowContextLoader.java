package com.dornemex.bos.workflow.engine.core;

import com.dornemex.bos.Context;

/**
 * Stand-in for the host's loader of run parameters of an engine's flows; the engine only
 * creates it and hands it out.
 */
public class FlowContextLoader {
    private final Context ctx;

    public FlowContextLoader(Context ctx) {
        this.ctx = ctx;
    }
}
