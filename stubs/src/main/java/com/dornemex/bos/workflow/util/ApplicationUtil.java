package com.dornemex.bos.workflow.util;

import com.dornemex.bos.Context;

import java.util.Locale;

/**
 * Stand-in for the host's application helper: the data languages of a data center, from the
 * setting "host.locales" (comma list, default "l1,l2,l3").
 */
public final class ApplicationUtil {
    private ApplicationUtil() {
    }

    public static Locale[] getContextLocales(Context ctx) {
        String[] names = System.getProperty("host.locales", "l1,l2,l3").split(",");
        Locale[] locales = new Locale[names.length];
        for (int i = 0; i < names.length; i++) {
            locales[i] = new Locale(names[i].trim());
        }
        return locales;
    }
}
