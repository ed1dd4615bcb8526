package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's process definition log operations.
 */
public final class ProcessDefOperationEnum extends Enum {
    public static final ProcessDefOperationEnum ENABLED = new ProcessDefOperationEnum("ENABLED");
    public static final ProcessDefOperationEnum DISABLED = new ProcessDefOperationEnum("DISABLED");

    private ProcessDefOperationEnum(String name) {
        super(name);
    }
}
