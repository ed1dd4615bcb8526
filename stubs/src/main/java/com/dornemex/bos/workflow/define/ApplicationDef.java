package com.dornemex.bos.workflow.define;

import com.dornemex.bos.metadata.function.FunctionObjectInfo;

/**
 * Stand-in for the host's application definition: the business function (and operation) a task
 * opens, its formal parameters and extended attributes.
 */
public class ApplicationDef {
    private final String id;
    private final FunctionObjectInfo function;
    private final FormalParameterCollection formalParameters = new FormalParameterCollection();
    private final ExtendedAttributeCollection extendedAttributes = new ExtendedAttributeCollection();
    private String operation;

    public ApplicationDef(String id, FunctionObjectInfo function) {
        this.id = id;
        this.function = function;
    }

    public String getID() {
        return id;
    }

    public FunctionObjectInfo getFunction() {
        return function;
    }

    public FormalParameterCollection getFormalParameters() {
        return formalParameters;
    }

    public ExtendedAttributeCollection getExtendedAttributes() {
        return extendedAttributes;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
