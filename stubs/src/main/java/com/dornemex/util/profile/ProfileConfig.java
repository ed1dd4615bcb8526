package com.dornemex.util.profile;

/**
 * Stand-in for the host's profiling switches: logWfEngine is the setting "host.profile.wfengine".
 */
public final class ProfileConfig {
    public final boolean logWfEngine;

    private ProfileConfig(boolean logWfEngine) {
        this.logWfEngine = logWfEngine;
    }

    public static ProfileConfig getInstance() {
        return new ProfileConfig(Boolean.getBoolean("host.profile.wfengine"));
    }
}
