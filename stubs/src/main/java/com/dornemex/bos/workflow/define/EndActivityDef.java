package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's end activity of a process: reaching it completes the process.
 */
public class EndActivityDef extends ActivityDef {
    public EndActivityDef(String id, String name) {
        super(id, name);
    }
}
