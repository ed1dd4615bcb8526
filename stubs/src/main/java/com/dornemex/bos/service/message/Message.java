package com.dornemex.bos.service.message;

/**
 * Stand-in for the host's message: a set of named headers.
 */
public interface Message {
    String getStringHeader(String name);

    void setStringHeader(String name, String value);
}
