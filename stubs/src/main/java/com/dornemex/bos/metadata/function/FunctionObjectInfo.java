package com.dornemex.bos.metadata.function;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's business function metadata: the function's full name, its alias and
 * the aliases of its operations.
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
}
