/*
 * Collects the business document's attachments when a workflow assignment is being handled by mail
 * approval. KDMessageAttachments first checks that a mail approval record exists for the
 * assignment and that the permission mode is not "10". It then reads the business object ids from
 * the assignment and looks up the attachment ids linked to them. download loads each attachment's
 * name, extension and bytes. Failures are logged rather than thrown, and show up as a null result
 * or a null array slot.
 */
package com.dornemex.bos.workflow.handler;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.message.common.KDMemAttachment;
import com.dornemex.bos.message.common.KDMessageAttachment;
import com.dornemex.bos.metadata.entity.SelectorItemCollection;
import com.dornemex.bos.metadata.entity.SelectorItemInfo;
import com.dornemex.bos.workflow.enactment.WfEngine;
import com.dornemex.bos.workflow.metas.MailApproveAgentFactory;
import com.dornemex.bos.workflow.monitor.IWfUtil;
import com.dornemex.bos.workflow.monitor.WfUtil;
import com.dornemex.eas.base.attachment.AttachmentFactory;
import com.dornemex.eas.base.attachment.AttachmentInfo;
import com.dornemex.eas.base.attachment.BoAttchAssoFactory;
import com.dornemex.eas.base.attachment.IAttachment;
import com.dornemex.eas.base.attachment.IBoAttchAsso;
import com.dornemex.eas.base.attachment.common.AttachmentManagerFactory;
import com.dornemex.eas.base.attachment.common.AttachmentServerManager;
import com.dornemex.eas.mobile.framework.IAttachmentBrige;

import org.apache.log4j.Logger;

public class EmailApproveAttachmentBrige implements IAttachmentBrige {

    protected static final Logger logger = Logger.getLogger(EmailApproveAttachmentBrige.class);

    @Override
    public KDMessageAttachment[] KDMessageAttachments(Context ctx,
            String boId) {
        if (boId != null && boId.length() != 0) {
            try {
                // Each single quote is doubled so the id stays inside the SQL string literal, so
                // a'b becomes a''b; with no matching record the call yields null.
                if (!MailApproveAgentFactory.getLocalInstance(ctx).exists(
                        " where assignid = '" + boId.replace("'", "''") + "'")) {// 如果mail审批记录都没有，则认为不是邮件审批
                    return null;
                }
                IWfUtil wfutil = new WfUtil(ctx);
                String mode = wfutil.getApproveActPermissionMode(boId);
                // A permission mode equal to "10" ends the lookup with no attachments.
                if (mode.equals("10")) {
                    return null;
                }

                // The business object ids string is passed unchanged to the attachment association
                // lookup.
                String billId = WfEngine.getEngine(ctx).getAssignment(boId).getMeta().getBizObjectIds();

                IBoAttchAsso iBoAttchAsso = BoAttchAssoFactory
                        .getLocalInstance(ctx);

                String[] attchIDs = iBoAttchAsso.getAttchIDsByBoID(billId);
                return download(ctx, attchIDs);
            } catch (Throwable e) {
                logger.error("", e);
            }
        }
        return null;
    }

    /**
     * A null id array gives null and an empty one gives a zero-length array; an id that fails
     * leaves null at its index, so the result length always equals the input length.
     */
    private KDMessageAttachment[] download(Context ctx, String attachmentIDs[]) {
        KDMessageAttachment attachments[] = null;
        if (attachmentIDs != null) {
            int numOfAttach = attachmentIDs.length;
            attachments = new KDMessageAttachment[numOfAttach];
            if (numOfAttach > 0) {
                // The selector loads only these four fields; the file name is built from name and
                // simpleName, so "report" and "pdf" give "report.pdf".
                SelectorItemCollection sic = new SelectorItemCollection();
                sic.add(new SelectorItemInfo("name"));
                sic.add(new SelectorItemInfo("file"));
                sic.add(new SelectorItemInfo("type"));
                sic.add(new SelectorItemInfo("simpleName"));

                for (int i = 0; i < numOfAttach; i++) {
                    try {
                        KDMessageAttachment att = new KDMemAttachment();
                        IAttachment ia = AttachmentFactory.getLocalInstance(ctx);
                        AttachmentInfo ai = (AttachmentInfo) ia.getValue(
                                new ObjectUuidPK(attachmentIDs[i]), sic);
                        String name = ai.getName();
                        String type = ai.getSimpleName();
                        StringBuffer filename = new StringBuffer();
                        filename.append(name);
                        filename.append(".");
                        filename.append(type);
                        String fname = filename.toString();
                        AttachmentServerManager asm = AttachmentManagerFactory
                                .getServerManager(ctx);
                        // The bytes come from the attachment server by id, not from the loaded
                        // file field.
                        byte[] bytes = asm.download(attachmentIDs[i]);
                        att.setData(bytes);
                        att.setName(fname);
                        attachments[i] = att;
                    } catch (Throwable e) {
                        logger.error("", e);
                    }
                }
            }
        }
        return attachments;
    }
}
