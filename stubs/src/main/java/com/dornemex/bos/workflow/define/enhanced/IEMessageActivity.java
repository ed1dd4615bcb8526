package com.dornemex.bos.workflow.define.enhanced;

/**
 * Stand-in for the host's type of an activity that has an SMS message.
 */
public interface IEMessageActivity {
    EMessage getEMessage();
}
