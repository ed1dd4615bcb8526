package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

/**
 * A file attached to an approval reply: its name, content type and bytes.
 */
public class MailAttachment {
    private final String name;
    private final String contentType;
    private final byte[] content;

    public MailAttachment(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
