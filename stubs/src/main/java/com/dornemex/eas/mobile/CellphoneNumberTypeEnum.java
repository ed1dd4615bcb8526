package com.dornemex.eas.mobile;

import com.dornemex.util.enums.IntEnum;

/**
 * Stand-in for the host's kind of a receiver number (see MobileUtil): UNKNOWN 0, CELLPHONE 1, OTHER 2.
 */
public class CellphoneNumberTypeEnum extends IntEnum {
    public static final CellphoneNumberTypeEnum UNKNOWN = new CellphoneNumberTypeEnum("UNKNOWN", 0);
    public static final CellphoneNumberTypeEnum CELLPHONE = new CellphoneNumberTypeEnum("CELLPHONE", 1);
    public static final CellphoneNumberTypeEnum OTHER = new CellphoneNumberTypeEnum("OTHER", 2);

    private CellphoneNumberTypeEnum(String name, int value) {
        super(name, value);
    }

    public static CellphoneNumberTypeEnum getEnum(int value) {
        return (CellphoneNumberTypeEnum) getEnum(CellphoneNumberTypeEnum.class, value);
    }
}
