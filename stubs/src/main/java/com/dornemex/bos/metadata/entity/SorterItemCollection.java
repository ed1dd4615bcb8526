package com.dornemex.bos.metadata.entity;

import java.io.Serializable;

/**
 * Stand-in for the host's query object of that name; it holds the OQL text it stands for.
 */
public class SorterItemCollection implements Serializable {
    private final String oql;

    public SorterItemCollection() {
        this("");
    }

    public SorterItemCollection(String oql) {
        this.oql = oql;
    }

    public String toString() {
        return oql;
    }
}
