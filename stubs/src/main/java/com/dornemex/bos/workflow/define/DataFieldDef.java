package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's data field (process variable) definition.
 */
public class DataFieldDef {
    private final String id;
    private final String name;
    private final BasicType dataType;
    private final boolean array;

    public DataFieldDef(String id, String name, BasicType dataType, boolean array) {
        this.id = id;
        this.name = name;
        this.dataType = dataType;
        this.array = array;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BasicType getDataType() {
        return dataType;
    }

    public boolean isArray() {
        return array;
    }
}
