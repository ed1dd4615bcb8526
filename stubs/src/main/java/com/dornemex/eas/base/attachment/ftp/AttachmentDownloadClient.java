package com.dornemex.eas.base.attachment.ftp;

import com.dornemex.bos.BOSException;
import com.dornemex.eas.base.attachment.IAttachmentFtpFacade;

/**
 * Stand-in for the host's attachment download client: fetches an attachment's file, as stored,
 * through the file server facade.
 */
public class AttachmentDownloadClient {
    private final IAttachmentFtpFacade facade;

    public AttachmentDownloadClient(IAttachmentFtpFacade facade) {
        this.facade = facade;
    }

    public byte[] downLoad2tyte(String attachmentId) throws BOSException {
        return facade.getStoredFile(attachmentId);
    }
}
