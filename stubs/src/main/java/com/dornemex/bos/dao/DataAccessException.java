package com.dornemex.bos.dao;

import com.dornemex.bos.BOSException;

/**
 * Stand-in for the host's data access failure.
 */
public class DataAccessException extends BOSException {
    public DataAccessException(Throwable cause) {
        super(cause);
    }
}
