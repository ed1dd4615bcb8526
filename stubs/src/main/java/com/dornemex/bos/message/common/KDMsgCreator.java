package com.dornemex.bos.message.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's message builder: an SMS to one number, a mail to the addresses of a
 * list (separated by ";" or ","), and its cc and bcc.
 */
public class KDMsgCreator {
    public static KDMsgCreator create() {
        return new KDMsgCreator();
    }

    public KDMessage createMsgForSMS(String receiver, String content) {
        KDMessage msg = new KDMessage();
        msg.setReceivers(new KDMessageAddress[] { new KDMessageAddress("mp:sms", receiver) });
        msg.setContent(content);
        return msg;
    }

    public KDMessage createMsgForMail(String receivers, String title, String content, KDMessageAttachment[] attachments) {
        KDMessage msg = new KDMessage();
        List<KDMessageAddress> to = new ArrayList<KDMessageAddress>();
        for (String one : receivers.split("[;,]")) {
            if (one.trim().length() > 0) {
                to.add(new KDMessageAddress("mp:mail", one.trim()));
            }
        }
        msg.setReceivers(to.toArray(new KDMessageAddress[0]));
        msg.setTitle(title);
        msg.setContent(content);
        msg.setAttachments(attachments);
        return msg;
    }

    public void addMailCc(KDMessage msg, String cc) {
        if (cc != null && cc.trim().length() > 0) {
            msg.setCc(cc.trim());
        }
    }

    public void addMailBcc(KDMessage msg, String bcc) {
        if (bcc != null && bcc.trim().length() > 0) {
            msg.setBcc(bcc.trim());
        }
    }
}
