package com.dornemex.bos.workflow.event;

import java.io.Serializable;

/**
 * Stand-in for the host's workflow event: its type and the object it is about.
 */
public class WfEvent implements Serializable {
    private final String eventType;
    private final Object source;

    public WfEvent(String eventType, Object source) {
        this.eventType = eventType;
        this.source = source;
    }

    public String getEventType() {
        return eventType;
    }

    public Object getSource() {
        return source;
    }
}
