package com.dornemex.bos.message.client;

import com.dornemex.bos.message.common.KDMessage;

/**
 * Stand-in for the host's listener of messages that arrive from the gateway server.
 */
public interface KDMsgListener {
    void onMessage(KDMessage msg);
}
