package com.dornemex.eas.base.message.app;

import com.dornemex.bos.workflow.message.AssignmentCreationEvent;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's built-in handler that appends activities dynamically; the host's
 * designer feature is not rebuilt, so it only logs the task it was handed.
 */
public class DynamicAppendActHandler implements ITaskHandler {
    private static final Logger logger = Logger.getLogger(DynamicAppendActHandler.class);

    public void execute(AssignmentCreationEvent event) {
        logger.info("dynamic append check for assignment " + event.assignmentId);
    }
}
