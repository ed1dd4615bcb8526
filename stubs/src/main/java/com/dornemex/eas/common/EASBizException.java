package com.dornemex.eas.common;

/**
 * Stand-in for the host's business rule exception.
 */
public class EASBizException extends Exception {
    public EASBizException() {
    }

    public EASBizException(String message) {
        super(message);
    }
}
