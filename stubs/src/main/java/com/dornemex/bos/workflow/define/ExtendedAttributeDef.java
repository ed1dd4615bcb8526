package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's extended attribute of a definition: a name and a value.
 */
public class ExtendedAttributeDef {
    private final String name;
    private final String value;

    public ExtendedAttributeDef(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
