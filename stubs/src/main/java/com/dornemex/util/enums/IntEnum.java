package com.dornemex.util.enums;

import java.util.Iterator;

/**
 * Stand-in for the host's int enum: a named constant with an int value, looked up by name or value.
 */
public abstract class IntEnum extends Enum {
    private final int value;

    protected IntEnum(String name, int value) {
        super(name);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    protected static Enum getEnum(Class enumClass, int value) {
        for (Iterator it = iterator(enumClass); it.hasNext();) {
            IntEnum e = (IntEnum) it.next();
            if (e.getValue() == value) {
                return e;
            }
        }
        return null;
    }
}
