package com.dornemex.bos.dao;

import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the host's entity base: a plain value map whose property names ignore case (a
 * table column F+NAME reads back as property name), with typed getters and setters.
 */
public class AbstractObjectValue implements IObjectValue, Serializable {
    private final TreeMap<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final String pkField;

    public AbstractObjectValue() {
        this("id");
    }

    protected AbstractObjectValue(String pkField) {
        this.pkField = pkField;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public BOSObjectType getBOSType() {
        return null;
    }

    public BOSUuid getId() {
        Object v = get("id");
        return v == null || v instanceof BOSUuid ? (BOSUuid) v : BOSUuid.read(v.toString());
    }

    public void setId(BOSUuid id) {
        put("id", id);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public void setString(String name, String value) {
        put(name, value);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public void setInt(String name, int value) {
        put(name, Integer.valueOf(value));
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public void setBoolean(String name, boolean value) {
        put(name, Boolean.valueOf(value));
    }

    public String toString() {
        return values.toString();
    }
}
