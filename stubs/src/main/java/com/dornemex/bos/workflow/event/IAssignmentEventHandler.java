package com.dornemex.bos.workflow.event;

import com.dornemex.bos.workflow.enactment.WfAssignment;

/**
 * Stand-in for the host's handler of task events: the event, the task and what came with it.
 */
public interface IAssignmentEventHandler {
    void onEvent(String event, WfAssignment assignment, Object param);
}
