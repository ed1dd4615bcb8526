package com.dornemex.eas.mobile;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's content type of a mail: TEXT 0, HTML 1.
 */
public class MimeTypeEnum extends IntEnum {
    public static final MimeTypeEnum TEXT = new MimeTypeEnum("TEXT", 0);
    public static final MimeTypeEnum HTML = new MimeTypeEnum("HTML", 1);

    private MimeTypeEnum(String name, int value) {
        super(name, value);
    }

    public static MimeTypeEnum getEnum(int value) {
        return (MimeTypeEnum) getEnum(MimeTypeEnum.class, value);
    }
}
