package com.dornemex.eas.util;

import com.dornemex.eas.util.client.EASResource;

import java.util.Locale;

/**
 * Stand-in for the host's server-side resource reader; reads like EASResource.
 */
public final class ResourceBase {
    private ResourceBase() {
    }

    public static String getString(String resource, String key, Locale locale) {
        return EASResource.getString(resource, key, locale);
    }
}
