package com.dornemex.bos.workflow.util;

import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;

/**
 * Stand-in for the host's cluster settings: the attributes type (standalone, masterslave or
 * group; standalone when absent) and master (true/false) of the element Workflow/cluster of the
 * host configuration.
 */
public final class WorkflowClusterConfig {
    private final String type;
    private final boolean master;

    private WorkflowClusterConfig(String type, boolean master) {
        this.type = type;
        this.master = master;
    }

    public static WorkflowClusterConfig getInstance() {
        ConfigurationItem item = Configuration.getInstance().getConfigItemByPath("Workflow/cluster");
        String type = item == null || item.getProperty("type") == null ? "standalone" : item.getProperty("type");
        return new WorkflowClusterConfig(type, item != null && "true".equals(item.getProperty("master")));
    }

    public boolean isMasterSlaveType() {
        return "masterslave".equals(type);
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isGroupType() {
        return "group".equals(type);
    }

    public boolean isStandAloneType() {
        return "standalone".equals(type);
    }
}
