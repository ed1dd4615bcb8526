package com.dornemex.bos.service.message.jms;

import com.dornemex.bos.service.message.Message;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's text message: headers kept in a map (a locale header under
 * "name@locale").
 */
public class TextMessage implements Message {
    private final Map<String, Object> headers = new HashMap<String, Object>();

    public String getStringHeader(String name) {
        Object v = headers.get(name);
        return v == null ? null : v.toString();
    }

    public void setStringHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getIntHeader(String name) {
        Object v = headers.get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public void setIntHeader(String name, int value) {
        headers.put(name, Integer.valueOf(value));
    }

    public String getLocaleStringHeader(String name, Locale locale) {
        Object v = headers.get(name + "@" + locale);
        return v != null ? v.toString() : getStringHeader(name);
    }

    public void setLocaleStringHeader(String name, String value, Locale locale) {
        headers.put(name + "@" + locale, value);
    }

    public void setBooleanHeader(String name, boolean value) {
        headers.put(name, Boolean.valueOf(value));
    }

    public void setDomian(String domain) {
        headers.put("domain", domain);
    }

    /** Host part: every header, as the message center stores them. */
    public Map<String, Object> getHeaders() {
        return headers;
    }
}
