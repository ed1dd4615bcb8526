package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's choice of task rows: the current ones, the history ones or all.
 */
public final class DataTypeEnum extends IntEnum {
    public static final DataTypeEnum NORMAL = new DataTypeEnum("normal", 0);
    public static final DataTypeEnum HISTORY = new DataTypeEnum("history", 1);
    public static final DataTypeEnum ALL = new DataTypeEnum("all", 2);

    private DataTypeEnum(String name, int value) {
        super(name, value);
    }
}
