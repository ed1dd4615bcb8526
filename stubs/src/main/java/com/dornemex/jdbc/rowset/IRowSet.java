package com.dornemex.jdbc.rowset;

import java.sql.SQLException;

/**
 * Stand-in for the host's disconnected row set: rows read ahead, walked with next().
 */
public interface IRowSet {
    boolean next() throws SQLException;

    String getString(int column) throws SQLException;

    /** A null value reads as 0. */
    int getInt(String column) throws SQLException;
}
