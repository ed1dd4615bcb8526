package com.dornemex.bos.sql.util;

/**
 * Stand-in for the host's SQL string helper.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
