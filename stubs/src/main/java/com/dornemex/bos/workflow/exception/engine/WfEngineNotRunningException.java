package com.dornemex.bos.workflow.exception.engine;

import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's exception for an engine that is not running.
 */
public class WfEngineNotRunningException extends WfException {
    public WfEngineNotRunningException(String message) {
        super(message);
    }
}
