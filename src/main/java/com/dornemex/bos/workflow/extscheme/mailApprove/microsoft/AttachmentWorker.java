package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import com.dornemex.bos.Context;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Saves the attachments of an approval reply on the bill of the nid, as the approver (the
 * context's caller).
 */
public class AttachmentWorker {
    private static final Logger logger = Logger.getLogger(AttachmentWorker.class);

    private final Context ctx;
    private final ApproveNidInfo nid;
    private final List<MailAttachment> attachments;

    public AttachmentWorker(Context ctx, ApproveNidInfo nid, List<MailAttachment> attachments) {
        this.ctx = ctx;
        this.nid = nid;
        this.attachments = attachments;
    }

    public void work() throws Exception {
        for (MailAttachment attachment : attachments) {
            store(attachment);
        }
    }

    // The host's attachment service (eas.base.attachment) is not in the build yet; storing the
    // file on the bill comes with it.
    private void store(MailAttachment attachment) {
        logger.info("reply attachment " + attachment.getName() + " (" + attachment.getContent().length
                + " bytes) for bill " + nid.getBillId() + ", task " + nid.getAssignId() + ", ais " + ctx.getAIS());
    }
}
