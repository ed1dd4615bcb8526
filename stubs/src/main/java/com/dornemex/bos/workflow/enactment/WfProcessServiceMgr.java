package com.dornemex.bos.workflow.enactment;

/**
 * Stand-in for the host's process service manager of an engine; the engine only creates it.
 */
public class WfProcessServiceMgr {
    private final WfEngine engine;

    public WfProcessServiceMgr(WfEngine engine) {
        this.engine = engine;
    }
}
