package com.dornemex.bos.metadata.function;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's business function metadata: the function's full name, its alias,
 * the aliases of its operations, its package (the full name up to the last dot) and, as an
 * application's function, the operation it runs.
 */
public class FunctionObjectInfo {
    private final String name;
    private final String alias;
    private final Map<String, String> operationAliases = new HashMap<String, String>();

    public FunctionObjectInfo(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Map<String, String> getOperationAliases() {
        return operationAliases;
    }

    private String operation;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPackageName() {
        return name.substring(0, Math.max(0, name.lastIndexOf('.')));
    }
}
