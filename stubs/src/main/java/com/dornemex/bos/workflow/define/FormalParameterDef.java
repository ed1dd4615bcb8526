package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's formal parameter of an application: id, name, index, mode, data type,
 * the object type (boId) it reads from and the relevant-object-output flag.
 */
public class FormalParameterDef {
    private final String id;
    private final String name;
    private final int index;
    private final FormalParameterMode mode;
    private final BasicType dataType;
    private final String boId;
    private boolean relevantObjectOutput;

    public FormalParameterDef(String id, String name, int index, FormalParameterMode mode, BasicType dataType, String boId) {
        this.id = id;
        this.name = name;
        this.index = index;
        this.mode = mode;
        this.dataType = dataType;
        this.boId = boId;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public FormalParameterMode getMode() {
        return mode;
    }

    public BasicType getDataType() {
        return dataType;
    }

    public String getBoId() {
        return boId;
    }

    public boolean isRelevantObjectOutput() {
        return relevantObjectOutput;
    }
}
