package com.dornemex.bos.workflow.biz.event;

import com.dornemex.bos.workflow.enactment.WfEngine;

/**
 * Stand-in for the host's producer of an engine's workflow events; the engine only creates it.
 */
public class WfEventProducer {
    private final WfEngine engine;

    public WfEventProducer(WfEngine engine) {
        this.engine = engine;
    }
}
