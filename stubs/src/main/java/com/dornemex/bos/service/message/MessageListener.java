package com.dornemex.bos.service.message;

/**
 * Stand-in for the host's message listener type (the classes named under
 * MessageService/listeners in the host configuration).
 */
public interface MessageListener {
}
