package com.dornemex.bos;

import java.util.Locale;

/**
 * Stand-in for the host's context helper: the locale bound to the current thread.
 */
public final class ContextUtils {
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    private ContextUtils() {
    }

    public static void setLocaleToThread(Locale locale) {
        LOCALE.set(locale);
    }
}
