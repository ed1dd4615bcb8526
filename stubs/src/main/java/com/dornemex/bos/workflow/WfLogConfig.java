package com.dornemex.bos.workflow;

import com.dornemex.bos.workflow.metas.LogTypeEnum;

/**
 * Stand-in for the host's workflow log settings: the lowest level that is written.
 */
public class WfLogConfig {
    private LogTypeEnum level = LogTypeEnum.INFO;

    public LogTypeEnum getLevel() {
        return level;
    }

    public void setLevel(LogTypeEnum level) {
        this.level = level;
    }
}
