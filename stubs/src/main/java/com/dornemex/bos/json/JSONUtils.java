package com.dornemex.bos.json;

import com.alibaba.fastjson.JSON;
import com.dornemex.bos.Context;
import com.dornemex.bos.dao.AbstractObjectCollection;
import com.dornemex.bos.dao.IObjectValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's JSON writer of business objects: each property under its name, an
 * object as a JSON object, a collection (entries) as an array, a date as "yyyy-MM-dd HH:mm:ss",
 * anything else as its text.
 */
public final class JSONUtils {
    private JSONUtils() {
    }

    public static String convertObjectToJson(Context ctx, IObjectValue value) {
        return JSON.toJSONString(plain(value));
    }

    private static Object plain(Object v) {
        if (v instanceof IObjectValue) {
            IObjectValue o = (IObjectValue) v;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (String name : o.keySet()) {
                map.put(name, plain(o.get(name)));
            }
            return map;
        }
        if (v instanceof AbstractObjectCollection || v instanceof Collection) {
            List<Object> list = new ArrayList<Object>();
            Iterator it = v instanceof Collection ? ((Collection) v).iterator() : ((AbstractObjectCollection) v).iterator();
            while (it.hasNext()) {
                list.add(plain(it.next()));
            }
            return list;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v == null || v instanceof Number || v instanceof Boolean || v instanceof Map ? v : v.toString();
    }
}
