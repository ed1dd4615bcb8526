package com.dornemex.util.enums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's enum base class: every constant registers itself under its class, in
 * declaration order, and is looked up by name.
 */
public abstract class Enum implements Serializable {
    private static final Map<Class, Map<String, Enum>> REGISTRY = new HashMap<Class, Map<String, Enum>>();

    private final String name;

    protected Enum(String name) {
        this.name = name;
        synchronized (REGISTRY) {
            Map<String, Enum> byName = REGISTRY.get(getClass());
            if (byName == null) {
                byName = new LinkedHashMap<String, Enum>();
                REGISTRY.put(getClass(), byName);
            }
            byName.put(name, this);
        }
    }

    public String getName() {
        return name;
    }

    protected static Map<String, Enum> constants(Class enumClass) {
        try {
            Class.forName(enumClass.getName(), true, enumClass.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        synchronized (REGISTRY) {
            Map<String, Enum> byName = REGISTRY.get(enumClass);
            return byName == null ? Collections.<String, Enum>emptyMap() : new LinkedHashMap<String, Enum>(byName);
        }
    }

    protected static Enum getEnum(Class enumClass, String name) {
        return constants(enumClass).get(name);
    }

    protected static Map getEnumMap(Class enumClass) {
        return constants(enumClass);
    }

    protected static List getEnumList(Class enumClass) {
        return new ArrayList<Enum>(constants(enumClass).values());
    }

    protected static java.util.Iterator iterator(Class enumClass) {
        return getEnumList(enumClass).iterator();
    }

    public String toString() {
        return name;
    }
}
