package com.dornemex.bos.workflow.exception;

import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's workflow exception of that name.
 */
public class BizObjectNotFoundException extends WfException {
    public BizObjectNotFoundException(String message) {
        super(message);
    }
}
