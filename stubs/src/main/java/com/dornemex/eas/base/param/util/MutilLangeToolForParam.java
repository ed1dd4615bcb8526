package com.dornemex.eas.base.param.util;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.IObjectValue;

/**
 * Stand-in for the host's multi-language setter: puts a text on a value object's property (the
 * stand-in keeps one text a property, whatever the locale).
 */
public final class MutilLangeToolForParam {
    private MutilLangeToolForParam() {
    }

    public static void muti2Obj(String text, IObjectValue value, String property) {
        value.put(property, text);
    }

    public static void muti2Obj(String text, IObjectValue value, String property, Context ctx) {
        muti2Obj(text, value, property);
    }
}
