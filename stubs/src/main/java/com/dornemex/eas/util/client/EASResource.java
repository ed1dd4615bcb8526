package com.dornemex.eas.util.client;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's resource reader: texts from resource bundles on the class path. A key
 * alone is read from the host's common texts (host-common); a missing key gives the key.
 */
public final class EASResource {
    private EASResource() {
    }

    public static String getString(String key) {
        return getString("host-common", key, Locale.getDefault());
    }

    public static String getString(String resource, String key) {
        return getString(resource, key, Locale.getDefault());
    }

    public static String getString(String resource, String key, Locale locale) {
        try {
            return ResourceBundle.getBundle(resource, locale == null ? Locale.getDefault() : locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
