package com.dornemex.bos.workflow.engine.core;

import com.dornemex.bos.Context;

/**
 * Stand-in for the host's loader of performer-related objects of an engine's flows; the engine
 * only creates it and hands it out.
 */
public class FlowProfileLoader {
    private final Context ctx;

    public FlowProfileLoader(Context ctx) {
        this.ctx = ctx;
    }
}
