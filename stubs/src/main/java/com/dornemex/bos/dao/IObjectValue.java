package com.dornemex.bos.dao;

import com.dornemex.bos.util.BOSObjectType;

import java.util.Set;

/**
 * Stand-in for the host's entity value: named properties.
 */
public interface IObjectValue {
    Object get(String name);

    void put(String name, Object value);

    Set<String> keySet();

    BOSObjectType getBOSType();

    String getString(String name);
}
