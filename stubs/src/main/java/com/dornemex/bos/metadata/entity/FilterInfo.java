package com.dornemex.bos.metadata.entity;

import java.io.Serializable;

/**
 * Stand-in for the host's query object of that name; it holds the OQL text it stands for.
 */
public class FilterInfo implements Serializable {
    private final String oql;

    public FilterInfo() {
        this("");
    }

    public FilterInfo(String oql) {
        this.oql = oql;
    }

    public String toString() {
        return oql;
    }
}
