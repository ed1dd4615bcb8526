package com.dornemex.bos.workflow.transaction;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's task manager of a workflow transaction: the task creation events
 * raised in it, in order.
 */
public class TxAssignmentMgr {
    private final List<AssignmentCreationEvent> events = new ArrayList<AssignmentCreationEvent>();

    public void addAssignmentCreationEvent(AssignmentCreationEvent event) {
        events.add(event);
    }

    public List<AssignmentCreationEvent> getAssignmentCreationEvents() {
        return events;
    }
}
