package com.dornemex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's configuration item: an element of the host configuration with its
 * attributes as properties, its text as value and its child elements.
 */
public class ConfigurationItem {
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<ConfigurationItem> children = new ArrayList<ConfigurationItem>();

    public ConfigurationItem(String name) {
        this.name = name;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public Map getProperties() {
        return properties;
    }

    public ConfigurationItem getChild(String childName) {
        for (ConfigurationItem child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    public List getChildren(String childName) {
        List<ConfigurationItem> found = new ArrayList<ConfigurationItem>();
        for (ConfigurationItem child : children) {
            if (child.name.equals(childName)) {
                found.add(child);
            }
        }
        return found;
    }

    public List getAllChildren() {
        return children;
    }

    void addChild(ConfigurationItem child) {
        children.add(child);
    }

    void setProperty(String key, String val) {
        properties.put(key, val);
    }
}
