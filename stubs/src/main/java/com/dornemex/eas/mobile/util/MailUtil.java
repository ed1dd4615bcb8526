package com.dornemex.eas.mobile.util;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.bos.message.common.KDMessageAttachment;
import com.dornemex.eas.mobile.MimeTypeEnum;
import com.dornemex.host.Outbox;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's mail sender: the mail goes to the outbox (Outbox) from the mail
 * account of the setting "host.mail.from" (default workflow@localhost); a mail without receiver
 * is not sent.
 */
public final class MailUtil {
    private MailUtil() {
    }

    public static boolean sendMail(Context ctx, String title, String content, MimeTypeEnum mimeType, String receiver,
            String secretReceiver, String copyReceiver, KDMessageAttachment[] attachments) throws BOSException {
        if (receiver == null || receiver.trim().length() == 0) {
            return false;
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("From", System.getProperty("host.mail.from", "workflow@localhost"));
        headers.put("To", receiver);
        headers.put("Cc", copyReceiver);
        headers.put("Bcc", secretReceiver);
        headers.put("Subject", title);
        headers.put("Content-Type", mimeType == MimeTypeEnum.HTML ? "text/html" : "text/plain");
        try {
            Outbox.write("mail", headers, content, attachments);
        } catch (IOException e) {
            throw new BOSException(e);
        }
        return true;
    }
}
