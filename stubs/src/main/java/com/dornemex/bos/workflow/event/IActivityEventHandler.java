package com.dornemex.bos.workflow.event;

import com.dornemex.bos.workflow.enactment.WfActivity;

/**
 * Stand-in for the host's handler of activity events.
 */
public interface IActivityEventHandler {
    void onEvent(String event, WfActivity activity);
}
