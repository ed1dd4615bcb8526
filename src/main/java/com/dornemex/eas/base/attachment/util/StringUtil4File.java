/*
 * Validates a new attachment before it is stored, and builds the display texts for a file's type
 * and size. Every public method has two forms: one uses the JVM default locale, and the other uses
 * the Context locale, falling back to the default when that is null. Texts come from Resrcs in the
 * chosen locale. A failed check becomes an EASBizException whose message is a resource text with
 * the offending value formatted into it.
 */
package com.dornemex.eas.base.attachment.util;

import com.dornemex.bos.Context;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.eas.base.attachment.IAttachment;
import com.dornemex.eas.base.attachment.common.SimpleAttachmentInfo;
import com.dornemex.eas.common.EASBizException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Checks of new attachments and the texts that describe a file's type and size. A new
 * attachment needs a bill id; a link needs an http, https or ftp address; a file needs a name
 * and at least one byte (its content, or the length reported when no content is given).
 */
public final class StringUtil4File
{
    /**
     * Each step is a factor of 1024, and sizeText stops at the last entry, so 2^50 bytes shows as
     * "1,024 TB" rather than moving to a larger unit.
     */
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    private StringUtil4File()
    {
    }

    public static void checkURL(IAttachment ia, String boID, String url) throws EASBizException
    {
        checkBill(boID, Locale.getDefault());
        if (url == null || !url.trim().matches("(?i)(https?|ftp)://\\S+"))
            throw error(Locale.getDefault(), "InvalidURL", url);
    }

    public static void checkFile(IAttachment ia, String boID, SimpleAttachmentInfo sai, byte[] content)
            throws EASBizException
    {
        check(Locale.getDefault(), boID, sai, content);
    }

    public static void checkFile(Context ctx, IAttachment ia, String boID, SimpleAttachmentInfo sai, byte[] content)
            throws EASBizException
    {
        check(locale(ctx), boID, sai, content);
    }

    public static String getFileTypeDescription(String extName)
    {
        return typeDescription(extName, Locale.getDefault());
    }

    public static String getFileTypeDescription(String extName, Context ctx)
    {
        return typeDescription(extName, locale(ctx));
    }

    public static String getFileSizeRepresentation(long size)
    {
        return sizeText(size, Locale.getDefault());
    }

    public static String getFileSizeRepresentation(long size, Context ctx)
    {
        return sizeText(size, locale(ctx));
    }

    private static void check(Locale locale, String boID, SimpleAttachmentInfo sai, byte[] content)
            throws EASBizException
    {
        // The bill id is checked first, so an invalid id is reported even when the name or size is
        // also wrong.
        checkBill(boID, locale);
        if (StringUtils.isBlank(sai.getMainName()))
            throw error(locale, "EmptyFileName");
        // When content is given, its array length decides and the reported length is ignored, so
        // an empty array fails even if sai reports 10 bytes; sai is dereferenced unconditionally.
        if ((content == null ? sai.getLength() : content.length) <= 0)
            throw error(locale, "EmptyFile", sai.getMainName());
    }

    private static void checkBill(String boID, Locale locale) throws EASBizException
    {
        if (!BOSUuid.isValid(boID, true))
            throw error(locale, "InvalidBill", boID);
    }

    private static String typeDescription(String extName, Locale locale)
    {
        // Locale.ENGLISH keeps the key independent of the default locale, e.g. a Turkish default
        // would otherwise turn "PDI" into a dotless-i key; a null extName throws
        // NullPointerException.
        String key = "FileType." + extName.toLowerCase(Locale.ENGLISH);
        String text = Resrcs.getString(key, locale);
        // Resrcs hands back the key itself for a missing text, so "PDF" with no "FileType.pdf"
        // entry gives the OtherFileType text with "PDF" put into its {0}.
        return text.equals(key) ? MessageFormat.format(Resrcs.getString("OtherFileType", locale),
                extName.toUpperCase(Locale.ENGLISH)) : text;
    }

    private static String sizeText(long size, Locale locale)
    {
        double value = size;
        int unit = 0;
        // 1536 divides once to 1.5 and unit 1, giving "1.5 KB"; 1023 never enters the loop and
        // gives "1,023 B".
        while (value >= 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        // The pattern keeps at most two decimals and takes grouping and decimal signs from the
        // locale, so a German locale shows "1,5 KB".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(locale)).format(value) + " " + UNITS[unit];
    }

    private static EASBizException error(Locale locale, String key, Object... args)
    {
        // MessageFormat puts args into {0}, {1} and so on; a single quote in the resource text is
        // read as a quote character.
        return new EASBizException(MessageFormat.format(Resrcs.getString(key, locale), args));
    }

    private static Locale locale(Context ctx)
    {
        // A null ctx throws NullPointerException; only a null locale inside it falls back.
        return ctx.getLocale() == null ? Locale.getDefault() : ctx.getLocale();
    }
}
