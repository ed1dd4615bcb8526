package com.dornemex.bos.metadata.entity;

import java.io.Serializable;

/**
 * Stand-in for the host's selector item: one property path to read.
 */
public class SelectorItemInfo implements Serializable {
    private final String propertyName;

    public SelectorItemInfo(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String toString() {
        return propertyName;
    }
}
