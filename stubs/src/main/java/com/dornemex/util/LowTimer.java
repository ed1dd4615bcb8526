package com.dornemex.util;

/**
 * Stand-in for the host's timer: milliseconds since it was made.
 */
public class LowTimer {
    private final long start = System.currentTimeMillis();

    public long msValue() {
        return System.currentTimeMillis() - start;
    }
}
