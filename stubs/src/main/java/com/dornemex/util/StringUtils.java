package com.dornemex.util;

/**
 * Stand-in for the host's string helper.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The stack trace of a throwable, as printStackTrace writes it. */
    public static String stackToString(Throwable t) {
        java.io.StringWriter out = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }

    public static String[] split(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(s, separator);
    }
}
