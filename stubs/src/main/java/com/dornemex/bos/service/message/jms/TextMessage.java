package com.dornemex.bos.service.message.jms;

import com.dornemex.bos.service.message.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's text message: headers kept in a map.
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
}
