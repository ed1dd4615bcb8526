package com.dornemex.bos.workflow.event;

/**
 * Stand-in for the host's event policy: an id and what it does with each engine event.
 */
public interface WfEventPolicy {
    String getId();

    void onEvent(WfEvent event);
}
