package com.dornemex.bos.message.client;

/**
 * Stand-in for the host's message client factory: one shared client.
 */
public final class BizInterfaceFactory {
    private static final BizInterface INSTANCE = new BizInterface();

    private BizInterfaceFactory() {
    }

    public static BizInterface getInstance() {
        return INSTANCE;
    }
}
