package com.dornemex.bos.workflow.timeliness;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Stand-in for the host's timeliness (deadline) provider of a data center and solution: it owns
 * the timer of the deadline jobs; shutdown cancels it and forgets the provider.
 */
public final class TimelinessProvider {
    private static final Map<String, TimelinessProvider> PROVIDERS = new HashMap<String, TimelinessProvider>();

    private final String key;
    private final Timer timer;

    private TimelinessProvider(String key) {
        this.key = key;
        this.timer = new Timer("Timeliness_" + key, true);
    }

    public static synchronized TimelinessProvider getProvider(String ais, String solution) {
        String key = ais + "|" + solution;
        TimelinessProvider p = PROVIDERS.get(key);
        if (p == null) {
            p = new TimelinessProvider(key);
            PROVIDERS.put(key, p);
        }
        return p;
    }

    public void shutdown() {
        timer.cancel();
        synchronized (TimelinessProvider.class) {
            PROVIDERS.remove(key);
        }
    }
}
