package com.dornemex.eas.util;

import com.dornemex.eas.util.client.EASResource;

import java.util.Locale;

/**
 * Stand-in for the host's common texts on the server: the host-common texts in a given locale.
 */
public final class EASCommonResource {
    private EASCommonResource() {
    }

    public static String getString(String key, Locale locale) {
        return EASResource.getString("host-common", key, locale);
    }
}
