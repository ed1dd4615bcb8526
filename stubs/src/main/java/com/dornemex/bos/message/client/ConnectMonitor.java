package com.dornemex.bos.message.client;

/**
 * Stand-in for the host's connection watcher of the message client: told when the connection
 * to the gateway server opens or closes.
 */
public interface ConnectMonitor {
    void connectChanged(boolean connected);
}
