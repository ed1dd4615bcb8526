package com.dornemex.cbos.process.vm.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's flow execution of an activity instance: its named properties (an
 * added sign sets "appended", "messageTitle", "sendMail", "sendSMS").
 */
public class Execution implements Serializable {
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
