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

    /** The operation is its function's. */
    public String getOperation() {
        return function.getOperation();
    }

    public void setOperation(String operation) {
        function.setOperation(operation);
    }
}
