package com.dornemex.bos;

/**
 * Stand-in for the host's checked business exception.
 */
public class BOSException extends Exception {
    public BOSException() {
    }

    public BOSException(String message) {
        super(message);
    }

    public BOSException(Throwable cause) {
        super(cause);
    }

    public BOSException(String message, Throwable cause) {
        super(message, cause);
    }
}
