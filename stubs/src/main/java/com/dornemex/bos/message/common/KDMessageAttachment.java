package com.dornemex.bos.message.common;

/**
 * Stand-in for the host's message attachment: a file name and its bytes.
 */
public interface KDMessageAttachment {
    String getName();

    void setName(String name);

    byte[] getData();

    void setData(byte[] data);
}
