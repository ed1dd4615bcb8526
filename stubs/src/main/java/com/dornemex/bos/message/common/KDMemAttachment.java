package com.dornemex.bos.message.common;

import java.io.Serializable;

/**
 * Stand-in for the host's in-memory attachment: name and bytes held in the object.
 */
public class KDMemAttachment implements KDMessageAttachment, Serializable {
    private String name;
    private byte[] data;

    public KDMemAttachment() {
    }

    public KDMemAttachment(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
