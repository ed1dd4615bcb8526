package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's expression of a condition: its script text.
 */
public class ExpressionDef {
    private final String script;

    public ExpressionDef(String script) {
        this.script = script;
    }

    public String toString() {
        return script;
    }
}
