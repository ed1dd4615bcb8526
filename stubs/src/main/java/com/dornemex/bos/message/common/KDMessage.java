package com.dornemex.bos.message.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for the host's gateway message: id, sender, receivers, cc and bcc, title, content,
 * attachments, kind, content type, the id of the message it answers and the business name.
 */
public class KDMessage implements Serializable {
    private String id = UUID.randomUUID().toString();
    private KDMessageAddress sender;
    private KDMessageAddress[] receivers = new KDMessageAddress[0];
    private String cc;
    private String bcc;
    private String title;
    private String content;
    private KDMessageAttachment[] attachments;
    private KDMessageType type = KDMessageType.REQUEST;
    private KDMimeType mimeType = KDMimeType.TEXT;
    private String relativeId;
    private String bizName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public KDMessageAddress getSender() {
        return sender;
    }

    public void setSender(KDMessageAddress sender) {
        this.sender = sender;
    }

    public KDMessageAddress[] getReceivers() {
        return receivers;
    }

    public void setReceivers(KDMessageAddress[] receivers) {
        this.receivers = receivers;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public KDMessageAttachment[] getAttachments() {
        return attachments;
    }

    public void setAttachments(KDMessageAttachment[] attachments) {
        this.attachments = attachments;
    }

    public KDMessageType getType() {
        return type;
    }

    public void setType(KDMessageType type) {
        this.type = type;
    }

    public KDMimeType getMimeType() {
        return mimeType;
    }

    public void setMimeType(KDMimeType mimeType) {
        this.mimeType = mimeType;
    }

    public String getRelativeId() {
        return relativeId;
    }

    public void setRelativeId(String relativeId) {
        this.relativeId = relativeId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }
}
