package com.dornemex.util;

import java.util.Locale;

/**
 * Stand-in for the host's locale constants: the three data languages l1, l2 and l3.
 */
public final class LocaleUtils {
    public static final Locale locale_l2 = new Locale("l2");

    private LocaleUtils() {
    }
}
