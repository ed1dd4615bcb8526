package com.dornemex.bos.workflow.engine.core;

import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.cbos.process.vm.model.Flow;

/**
 * Stand-in for the host's flow cache of an engine: flows by definition hash.
 */
public interface IFlowCache {
    void setEngine(WfEngine engine);

    Flow getFlow(String procDefHash);
}
