package com.dornemex.eas.base.attachment.common;

import java.io.Serializable;

/**
 * Stand-in for the host's client-supplied attachment data: names, code, content or length,
 * sharing, remarks, kind and the remote file URL.
 */
public class SimpleAttachmentInfo implements Serializable {
    private String mainName;
    private String extName;
    private String description;
    private String code;
    private byte[] content;
    private boolean isShared;
    private long length;
    private String shareRange;
    private String beizhu;
    private String attachType;
    private String attachTypeEnum;
    private String fileUrl;

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public boolean getIsShared() {
        return isShared;
    }

    public void setIsShared(boolean isShared) {
        this.isShared = isShared;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getShareRange() {
        return shareRange;
    }

    public void setShareRange(String shareRange) {
        this.shareRange = shareRange;
    }

    public String getBeizhu() {
        return beizhu;
    }

    public void setBeizhu(String beizhu) {
        this.beizhu = beizhu;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachTypeEnum() {
        return attachTypeEnum;
    }

    public void setAttachTypeEnum(String attachTypeEnum) {
        this.attachTypeEnum = attachTypeEnum;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
