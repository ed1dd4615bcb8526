package com.dornemex.eas.base.attachment;

import com.dornemex.util.enums.Enum;

/**
 * Stand-in for the host's attachment kind, looked up by name (an unknown name gives null).
 */
public class AttachmentTypeEnum extends Enum {
    public static final AttachmentTypeEnum GENERAL = new AttachmentTypeEnum("GENERAL");
    public static final AttachmentTypeEnum IMAGE = new AttachmentTypeEnum("IMAGE");

    private AttachmentTypeEnum(String name) {
        super(name);
    }

    public static AttachmentTypeEnum getEnum(String name) {
        return (AttachmentTypeEnum) getEnum(AttachmentTypeEnum.class, name);
    }
}
