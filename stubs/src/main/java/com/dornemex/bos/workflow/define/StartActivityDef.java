package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's start activity of a process.
 */
public class StartActivityDef extends ActivityDef {
    public StartActivityDef(String id, String name) {
        super(id, name);
    }
}
