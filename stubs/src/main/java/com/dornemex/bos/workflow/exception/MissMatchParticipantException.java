package com.dornemex.bos.workflow.exception;

import com.dornemex.bos.workflow.WfException;

/**
 * Stand-in for the host's workflow exception of that name.
 */
public class MissMatchParticipantException extends WfException {
    public MissMatchParticipantException(String message) {
        super(message);
    }
}
