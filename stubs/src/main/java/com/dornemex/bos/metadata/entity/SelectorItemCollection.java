package com.dornemex.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host's selector: the property paths to read.
 */
public class SelectorItemCollection implements Serializable {
    private final List<SelectorItemInfo> items = new ArrayList<SelectorItemInfo>();

    public boolean add(SelectorItemInfo item) {
        return items.add(item);
    }

    public int size() {
        return items.size();
    }

    public SelectorItemInfo get(int index) {
        return items.get(index);
    }

    public Iterator<SelectorItemInfo> iterator() {
        return items.iterator();
    }
}
