package com.dornemex.bos.workflow.enactment;

/**
 * Stand-in for the host's correlation match manager of an engine; the engine only creates it.
 */
public class WfCorrelationMatchMgr {
    private final WfEngine engine;

    public WfCorrelationMatchMgr(WfEngine engine) {
        this.engine = engine;
    }
}
