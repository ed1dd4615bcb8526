package com.dornemex.bos.workflow.metas;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's workflow log levels, lowest first.
 */
public final class LogTypeEnum extends IntEnum {
    public static final LogTypeEnum DEBUG = new LogTypeEnum("DEBUG", 0);
    public static final LogTypeEnum INFO = new LogTypeEnum("INFO", 1);
    public static final LogTypeEnum WARN = new LogTypeEnum("WARN", 2);
    public static final LogTypeEnum ERROR = new LogTypeEnum("ERROR", 3);
    public static final LogTypeEnum FATAL = new LogTypeEnum("FATAL", 4);

    private LogTypeEnum(String name, int value) {
        super(name, value);
    }

    public static LogTypeEnum getEnum(String name) {
        return (LogTypeEnum) getEnum(LogTypeEnum.class, name);
    }
}
