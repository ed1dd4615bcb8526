package com.dornemex.bos.workflow.define;

/**
 * Stand-in for the host's actual parameter: the data field it binds and its expression.
 */
public class ActualParameterDef {
    private final DataFieldDef dataField;
    private final String expr;

    public ActualParameterDef(DataFieldDef dataField, String expr) {
        this.dataField = dataField;
        this.expr = expr;
    }

    public DataFieldDef getDataField() {
        return dataField;
    }

    public String getExpr() {
        return expr;
    }
}
