package com.dornemex.bos.workflow.util;

import com.dornemex.bos.workflow.WfLogConfig;
import com.dornemex.bos.workflow.metas.LogTypeEnum;
import com.dornemex.util.Configuration;
import com.dornemex.util.ConfigurationItem;

/**
 * Stand-in for the host's engine settings: the attributes of the element Workflow/engine of the
 * host configuration (permissionProvider, botpProvider, workCalendarDayProvider, serverKey, ut,
 * logLevel, recordTimeOut in minutes, autoTrimPriority and its lower/lowest numbers and times in
 * minutes), read again on each getInstance.
 */
public final class EngineConfig {
    private final ConfigurationItem item;

    private EngineConfig(ConfigurationItem item) {
        this.item = item;
    }

    public static EngineConfig getInstance() {
        return new EngineConfig(Configuration.getInstance().getConfigItemByPath("Workflow/engine"));
    }

    private String get(String name) {
        return item == null ? null : item.getProperty(name);
    }

    private int getInt(String name, int def) {
        String v = get(name);
        return v == null ? def : Integer.parseInt(v.trim());
    }

    public WfLogConfig getLogConfig() {
        WfLogConfig config = new WfLogConfig();
        if (get("logLevel") != null) {
            config.setLevel(LogTypeEnum.getEnum(get("logLevel")));
        }
        return config;
    }

    public String getPermissionProvider() {
        return get("permissionProvider");
    }

    public String getBotpProvider() {
        return get("botpProvider");
    }

    public String getWorkCalendarDayProvider() {
        return get("workCalendarDayProvider");
    }

    public String getServerKey() {
        return get("serverKey");
    }

    public boolean isUT() {
        return "true".equals(get("ut"));
    }

    public int getRecordTimeOut() {
        return getInt("recordTimeOut", 5);
    }

    public boolean isAutoTrimPriority() {
        return "true".equals(get("autoTrimPriority"));
    }

    public int getAutoTrimPriorityLowerNum() {
        return getInt("autoTrimPriorityLowerNum", 10);
    }

    public long getAutoTrimPriorityLowerTime() {
        return getInt("autoTrimPriorityLowerTime", 30) * 60000L;
    }

    public int getAutoTrimPriorityLowestNum() {
        return getInt("autoTrimPriorityLowestNum", 20);
    }

    public long getAutoTrimPriorityLowestTime() {
        return getInt("autoTrimPriorityLowestTime", 60) * 60000L;
    }
}
