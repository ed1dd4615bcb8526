package com.dornemex.bos.metadata.entity;

import java.io.Serializable;

/**
 * Stand-in for the host's query object of that name; it holds the OQL text it stands for.
 */
public class EntityViewInfo implements Serializable {
    private final String oql;

    public EntityViewInfo() {
        this("");
    }

    public EntityViewInfo(String oql) {
        this.oql = oql;
    }

    public String toString() {
        return oql;
    }
}
