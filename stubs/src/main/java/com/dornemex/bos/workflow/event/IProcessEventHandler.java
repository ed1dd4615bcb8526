package com.dornemex.bos.workflow.event;

import com.dornemex.bos.workflow.enactment.WfProcess;

/**
 * Stand-in for the host's handler of process events.
 */
public interface IProcessEventHandler {
    void onEvent(String event, WfProcess process);
}
