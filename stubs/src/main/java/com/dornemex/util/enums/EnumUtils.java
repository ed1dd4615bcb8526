package com.dornemex.util.enums;

/**
 * Stand-in for the host's enum helper: a constant of an enum class by name.
 */
public final class EnumUtils {
    private EnumUtils() {
    }

    public static Enum getEnum(Class enumClass, String name) {
        return Enum.getEnum(enumClass, name);
    }
}
