package com.dornemex.eas.mobile.dao;

import com.dornemex.bos.BOSException;
import com.dornemex.bos.Context;
import com.dornemex.eas.common.EASBizException;
import com.dornemex.eas.mobile.EmailSendMessageCollection;
import com.dornemex.eas.mobile.EmailSendMessageFactory;
import com.dornemex.eas.mobile.IEmailSendMessage;

/**
 * Stand-in for the host's e-mail queue writer: each mail is added through the e-mail queue
 * entity (EmailSendMessageFactory).
 */
public final class DefaultEmailMessageDAO {
    private DefaultEmailMessageDAO() {
    }

    public static void addNew(Context ctx, EmailSendMessageCollection mails) throws BOSException, EASBizException {
        IEmailSendMessage queue = EmailSendMessageFactory.getLocalInstance(ctx);
        for (int i = 0; i < mails.size(); i++) {
            queue.addnew(mails.get(i));
        }
    }
}
