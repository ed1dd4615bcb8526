package com.dornemex.bos.workflow.event;

import java.io.Serializable;

/**
 * Stand-in for the host's workflow event: its type.
 */
public class WfEvent implements Serializable {
    private final String eventType;

    public WfEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
