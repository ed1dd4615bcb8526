package com.dornemex.bos.util;

import java.io.Serializable;

/**
 * Stand-in for the host's object type: the 8 hex digits that end every id of that type.
 */
public class BOSObjectType implements Serializable {
    private final String type;

    public BOSObjectType(String type) {
        this.type = type.toUpperCase();
    }

    public static BOSObjectType create(String type) {
        return new BOSObjectType(type);
    }

    public boolean equals(Object o) {
        return o instanceof BOSObjectType && ((BOSObjectType) o).type.equals(type);
    }

    public int hashCode() {
        return type.hashCode();
    }

    public String toString() {
        return type;
    }
}
