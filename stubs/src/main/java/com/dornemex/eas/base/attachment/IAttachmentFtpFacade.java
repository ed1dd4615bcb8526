package com.dornemex.eas.base.attachment;

import com.dornemex.bos.BOSException;

/**
 * Stand-in for the host's attachment file server facade: serves an attachment's file as stored.
 */
public interface IAttachmentFtpFacade {
    byte[] getStoredFile(String attachmentId) throws BOSException;
}
