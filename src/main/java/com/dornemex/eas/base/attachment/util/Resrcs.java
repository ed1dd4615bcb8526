package com.dornemex.eas.base.attachment.util;

import com.dornemex.eas.util.client.EASResource;

import java.util.Locale;

/**
 * The attachment texts (AttachmentResource.properties beside this class); a missing key gives
 * the key.
 */
public final class Resrcs
{
    static final String RESOURCE = "com.dornemex.eas.base.attachment.util.AttachmentResource";

    private Resrcs()
    {
    }

    public static String getString(String key)
    {
        return getString(key, Locale.getDefault());
    }

    public static String getString(String key, Locale locale)
    {
        return EASResource.getString(RESOURCE, key, locale);
    }
}
