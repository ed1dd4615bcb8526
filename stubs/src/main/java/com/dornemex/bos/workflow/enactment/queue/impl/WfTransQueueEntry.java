package com.dornemex.bos.workflow.enactment.queue.impl;

import java.io.Serializable;

/**
 * Stand-in for the host's transition queue entry: from an activity instance of a process to an
 * activity definition (in an instance group).
 */
public class WfTransQueueEntry implements Serializable {
    public String procInstId;
    public String fromActInstId;
    public String toActDefId;
    public String toActInstGroup;
}
