package com.dornemex.eas.mobile.app;

/**
 * Stand-in for the host's base contract of the outgoing message controllers.
 */
public interface CoreSendMessageController {
}
