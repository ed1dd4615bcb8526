package com.dornemex.bos.workflow.engine.core;

import com.dornemex.bos.workflow.define.ProcessDef;
import com.dornemex.cbos.process.vm.model.Flow;

/**
 * Stand-in for the host's flow parser: a process definition turned into its runnable flow.
 */
public interface IFlowParser {
    Flow parse(ProcessDef def);
}
