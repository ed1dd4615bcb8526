package com.dornemex.bos.message.common;

/**
 * Stand-in for the host's message kind: a message sent out (REQUEST) or a reply (RESPONSE).
 */
public enum KDMessageType {
    REQUEST, RESPONSE
}
