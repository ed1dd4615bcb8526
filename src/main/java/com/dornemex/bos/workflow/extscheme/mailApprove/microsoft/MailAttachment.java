package com.dornemex.bos.workflow.extscheme.mailApprove.microsoft;

/**
 * A file attached to an approval reply: its name and bytes (its content type is not kept).
 */
public class MailAttachment {
    private final String name;
    private final byte[] content;

    public MailAttachment(String name, String contentType, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }
}
