package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

import java.util.List;

/**
 * One message read from the approval mailbox: subject, HTML body, the sender's address and the
 * attachments (null when the message has none).
 */
public class ApproveMail {
    private String subject;
    private String content;
    private String senderEmail;
    private List<MailAttachment> attachments;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    /** Sets the sender's address, the value getSenderEmail returns. */
    public void setSender(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public List<MailAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<MailAttachment> attachments) {
        this.attachments = attachments;
    }
}
