package com.dornemex.bos.workflow.engine.adapter;

import com.dornemex.bos.workflow.WfException;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.engine.core.IFlowCache;
import com.dornemex.cbos.process.vm.model.Flow;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's flow cache (loaded by this class name): the flow of a deployed
 * definition hash, parsed once; an unknown hash gives null.
 */
public class FlowCache implements IFlowCache {
    private final Map<String, Flow> flows = new HashMap<String, Flow>();
    private WfEngine engine;

    public void setEngine(WfEngine engine) {
        this.engine = engine;
    }

    public synchronized Flow getFlow(String procDefHash) {
        Flow flow = flows.get(procDefHash);
        if (flow == null) {
            try {
                flow = WfEngine.getFlowParser().parse(engine.getProcessDef(procDefHash));
            } catch (WfException e) {
                return null;
            }
            flows.put(procDefHash, flow);
        }
        return flow;
    }
}
