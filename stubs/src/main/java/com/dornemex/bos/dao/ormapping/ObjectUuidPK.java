package com.dornemex.bos.dao.ormapping;

import com.dornemex.bos.dao.IObjectPK;
import com.dornemex.bos.util.BOSUuid;

/**
 * Stand-in for the host's id key: wraps an id's text; the no-argument form is the empty key.
 */
public class ObjectUuidPK implements IObjectPK {
    private final String id;

    public ObjectUuidPK() {
        this.id = "";
    }

    public ObjectUuidPK(String id) {
        this.id = id;
    }

    public ObjectUuidPK(BOSUuid id) {
        this.id = String.valueOf(id);
    }

    public boolean equals(Object o) {
        return o instanceof ObjectUuidPK && ((ObjectUuidPK) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
