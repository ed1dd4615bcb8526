package com.dornemex.eas.mobile;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's message priority: LOW 0, COMMON 10, HIGHT 20.
 */
public class PriorityEnum extends IntEnum {
    public static final PriorityEnum LOW = new PriorityEnum("LOW", 0);
    public static final PriorityEnum COMMON = new PriorityEnum("COMMON", 10);
    public static final PriorityEnum HIGHT = new PriorityEnum("HIGHT", 20);

    private PriorityEnum(String name, int value) {
        super(name, value);
    }

    public static PriorityEnum getEnum(int value) {
        return (PriorityEnum) getEnum(PriorityEnum.class, value);
    }
}
