package com.dornemex.bos.util;

import java.io.Serializable;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's object id: a UUID followed by the 8 hex digits of its object type. The
 * host's packed form, 28 Base64 characters of the 16 UUID bytes and the 4 type bytes, is read too.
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
        return id != null && (FORM.matcher(id.trim()).matches() || packed(id.trim()) != null);
    }

    /** The 20 bytes of the packed form, or null when the text is not one. */
    private static byte[] packed(String id) {
        try {
            byte[] b = id.length() == 28 ? Base64.getDecoder().decode(id) : null;
            return b != null && b.length == 20 ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static BOSObjectType getBOSObjectType(String id, boolean withType) {
        return read(id).getType();
    }

    public BOSObjectType getType() {
        byte[] b = packed(id);
        return new BOSObjectType(b == null ? id.substring(36) : String.format("%02X%02X%02X%02X", b[16], b[17], b[18], b[19]));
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
