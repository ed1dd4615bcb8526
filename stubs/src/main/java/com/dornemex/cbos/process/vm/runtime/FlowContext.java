package com.dornemex.cbos.process.vm.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's flow context of a process run by the flow machine: the execution of
 * each activity instance. It is kept in the process context (variable "$FlowContext$").
 */
public class FlowContext implements Serializable {
    private final Map<String, Execution> executions = new HashMap<String, Execution>();

    public Execution getExecution(String actInstId) {
        return executions.get(actInstId);
    }

    public void putExecution(String actInstId, Execution execution) {
        executions.put(actInstId, execution);
    }
}
