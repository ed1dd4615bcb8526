package com.dornemex.bos.service;

/**
 * Stand-in for the host's service location: a service runs on this server unless the setting
 * "host.service.NAME.remote" is true.
 */
public class ORMServiceLocation {
    private final String service;

    public ORMServiceLocation(String service) {
        this.service = service;
    }

    public boolean isLocal() {
        return !Boolean.getBoolean("host.service." + service + ".remote");
    }
}
