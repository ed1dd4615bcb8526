package com.dornemex.bos.util;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's object id: a UUID followed by the 8 hex digits of its object type.
 */
public class BOSUuid implements Serializable {
    private static final Pattern FORM = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}[0-9a-fA-F]{8}");

    private final String id;

    private BOSUuid(String id) {
        this.id = id;
    }

    public static BOSUuid create(String type) {
        return new BOSUuid(UUID.randomUUID().toString() + new BOSObjectType(type));
    }

    public static BOSUuid create(BOSObjectType type) {
        return create(type.toString());
    }

    public static BOSUuid read(String id) {
        if (!isValid(id, true)) {
            throw new IllegalArgumentException("not an object id: " + id);
        }
        return new BOSUuid(id);
    }

    public static boolean isValid(String id, boolean withType) {
        return id != null && FORM.matcher(id.trim()).matches();
    }

    public static BOSObjectType getBOSObjectType(String id, boolean withType) {
        return read(id).getType();
    }

    public BOSObjectType getType() {
        return new BOSObjectType(id.substring(36));
    }

    public boolean equals(Object o) {
        return o instanceof BOSUuid && ((BOSUuid) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
