package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's workflow operation log items.
 */
public final class WorkflowLogItem extends Enum {
    public static final WorkflowLogItem TO_DO_LIST_NEXTACTS = new WorkflowLogItem("TO_DO_LIST_NEXTACTS");

    private WorkflowLogItem(String name) {
        super(name);
    }
}
