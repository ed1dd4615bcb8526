package com.dornemex.bos.workflow;

import com.dornemex.bos.BOSException;

/**
 * Stand-in for the host's workflow exception, a business exception.
 */
public class WfException extends BOSException {
    public WfException() {
    }

    public WfException(String message) {
        super(message);
    }

    public WfException(Throwable cause) {
        super(cause);
    }

    public WfException(String message, Throwable cause) {
        super(message, cause);
    }

    public WfException(Throwable cause, boolean wrapped) {
        super(cause);
    }
}
