package com.dornemex.bos.workflow.enactment;

/**
 * Stand-in for the host's system variables of a process context, by their variable names.
 */
public final class RuntimeSystemVariable {
    public static final RuntimeSystemVariable ORGMAP = new RuntimeSystemVariable("$ORGMAP$");

    private final String value;

    private RuntimeSystemVariable(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
