package com.dornemex.bos.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host's entity collection: a list of values, found also by their id.
 */
public class AbstractObjectCollection implements Serializable {
    private final List<Object> items = new ArrayList<Object>();
    private final Class itemClass;

    public AbstractObjectCollection() {
        this(Object.class);
    }

    public AbstractObjectCollection(Class itemClass) {
        this.itemClass = itemClass;
    }

    public boolean addObject(Object item) {
        return items.add(item);
    }

    public boolean addObjectCollection(AbstractObjectCollection other) {
        return items.addAll(other.items);
    }

    public boolean removeObject(Object item) {
        return items.remove(item);
    }

    public Object getObject(int index) {
        return items.get(index);
    }

    public Object getObject(Object key) {
        for (Object item : items) {
            if (item instanceof IObjectValue && key != null
                    && key.toString().equals(String.valueOf(((IObjectValue) item).get("id")))) {
                return item;
            }
        }
        return null;
    }

    public void setObject(int index, Object item) {
        items.set(index, item);
    }

    public boolean containsObject(Object item) {
        return items.contains(item);
    }

    public boolean containsKey(Object key) {
        return getObject(key) != null;
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    public int size() {
        return items.size();
    }

    public Iterator iterator() {
        return items.iterator();
    }
}
