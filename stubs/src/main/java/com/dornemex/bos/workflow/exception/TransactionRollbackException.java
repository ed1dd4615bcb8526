package com.dornemex.bos.workflow.exception;

import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's workflow exception of that name.
 */
public class TransactionRollbackException extends WfException {
    public TransactionRollbackException(String message) {
        super(message);
    }
}
