package com.dornemex.eas.base.message.app;

import com.dornemex.bos.workflow.enactment.WfProcess;
import com.dornemex.bos.workflow.event.IProcessEventHandler;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's handler that ends the dynamic activity appending of a process when the
 * process ends; the host's designer feature is not rebuilt, so it only logs the process.
 */
public class DynaAppend4ProcessHandler implements IProcessEventHandler {
    private static final Logger logger = Logger.getLogger(DynaAppend4ProcessHandler.class);

    public void onEvent(String event, WfProcess process) {
        logger.info("dynamic append ends for process " + process.getId() + " on " + event);
    }
}
