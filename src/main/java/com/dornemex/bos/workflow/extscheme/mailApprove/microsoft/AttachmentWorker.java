package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import com.dornemex.bos.Context;
import com.dornemex.eas.base.attachment.AttachmentFactory;
import com.dornemex.eas.base.attachment.IAttachment;
import com.dornemex.eas.base.attachment.common.SimpleAttachmentInfo;
import com.dornemex.eas.base.attachment.util.VariousAttachmentInfoMaker;

import java.util.List;

/**
 * Saves the attachments of an approval reply on the bill of the nid, as the approver (the
 * context's caller): each file becomes an attachment linked to the bill, its name split into
 * main name and extension at the last dot.
 */
public class AttachmentWorker {
    private final Context ctx;
    private final ApproveNidInfo nid;
    private final List<MailAttachment> attachments;

    public AttachmentWorker(Context ctx, ApproveNidInfo nid, List<MailAttachment> attachments) {
        this.ctx = ctx;
        this.nid = nid;
        this.attachments = attachments;
    }

    public void work() throws Exception {
        IAttachment ia = AttachmentFactory.getLocalInstance(ctx);
        for (MailAttachment attachment : attachments) {
            String name = attachment.getName();
            int dot = name.lastIndexOf('.');
            SimpleAttachmentInfo sai = new SimpleAttachmentInfo();
            sai.setMainName(dot > 0 ? name.substring(0, dot) : name);
            sai.setExtName(dot > 0 ? name.substring(dot + 1) : "");
            sai.setContent(attachment.getContent());
            sai.setLength(attachment.getContent().length);
            ia.addnew(VariousAttachmentInfoMaker.makeAppAttachmentInfo(ctx, ia, nid.getBillId(), sai));
        }
    }
}
