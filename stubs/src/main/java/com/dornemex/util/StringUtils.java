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

    /** The parts between any of the separator characters, empty parts left out (null: null). */
    public static String[] split(String s, String separatorChars) {
        return org.apache.commons.lang.StringUtils.split(s, separatorChars);
    }

    /** The stack trace of a throwable, as printStackTrace writes it. */
    public static String stackToString(Throwable t) {
        java.io.StringWriter out = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }

    /** Every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        return org.apache.commons.lang.StringUtils.replace(s, from, to);
    }

    /** Null as the empty string. */
    public static String cnulls(String s) {
        return s == null ? "" : s;
    }
}
