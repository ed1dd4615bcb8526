package com.dornemex.eas.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the host's string helper: split on a literal separator (null: no parts).
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static String[] split(String text, String separator) {
        return text == null ? new String[0] : text.split(Pattern.quote(separator));
    }
}
