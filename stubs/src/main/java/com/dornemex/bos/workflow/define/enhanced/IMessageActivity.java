package com.dornemex.bos.workflow.define.enhanced;

import com.dornemex.bos.workflow.define.AssignmentMessage;

/**
 * Stand-in for the host's type of an activity that has a task message.
 */
public interface IMessageActivity {
    AssignmentMessage getMessage();
}
