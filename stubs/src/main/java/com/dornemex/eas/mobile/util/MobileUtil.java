package com.dornemex.eas.mobile.util;

import com.dornemex.eas.mobile.CellphoneNumberTypeEnum;

/**
 * Stand-in for the host's number helper: the kind of a receiver number, as the value of
 * CellphoneNumberTypeEnum (11 digits starting with 1: CELLPHONE; other digits: OTHER; else
 * UNKNOWN).
 */
public final class MobileUtil {
    private MobileUtil() {
    }

    public static int getCellphoneNumberType(String number) {
        if (number == null || !number.trim().matches("\\+?\\d+")) {
            return CellphoneNumberTypeEnum.UNKNOWN.getValue();
        }
        return number.trim().matches("1\\d{10}") ? CellphoneNumberTypeEnum.CELLPHONE.getValue()
                : CellphoneNumberTypeEnum.OTHER.getValue();
    }
}
