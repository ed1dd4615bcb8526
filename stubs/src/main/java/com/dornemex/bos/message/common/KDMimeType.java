package com.dornemex.bos.message.common;

/**
 * Stand-in for the host's message content type.
 */
public enum KDMimeType {
    TEXT, HTML
}
