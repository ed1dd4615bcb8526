package com.dornemex.bos.workflow.engine.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's per-thread values.
 */
public final class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
