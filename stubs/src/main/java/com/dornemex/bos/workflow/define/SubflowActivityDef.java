package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's subflow activity: runs a subprocess, synchronously or not.
 */
public class SubflowActivityDef extends ActivityDef {
    private final ExecutionMode execution;

    public SubflowActivityDef(String id, String name, ExecutionMode execution) {
        super(id, name);
        this.execution = execution;
    }

    public ExecutionMode getExecution() {
        return execution;
    }
}
