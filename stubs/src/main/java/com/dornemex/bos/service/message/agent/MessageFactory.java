package com.dornemex.bos.service.message.agent;

import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.jms.TextMessage;

/**
 * Stand-in for the host's message factory: a new, empty text message.
 */
public final class MessageFactory {
    private MessageFactory() {
    }

    public static Message newMessage() {
        return new TextMessage();
    }
}
