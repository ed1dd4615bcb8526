package com.dornemex.util.profile;

import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host's per-thread profiler: enter pushes a class.method with its start time,
 * exit pops it and logs how long it took.
 */
public final class ThreadProfileContext {
    private static final Logger logger = Logger.getLogger(ThreadProfileContext.class);
    private static final ThreadLocal<ThreadProfileContext> CURRENT = ThreadLocal.withInitial(ThreadProfileContext::new);

    private final Deque<Object[]> stack = new ArrayDeque<Object[]>();

    public static ThreadProfileContext getInstance() {
        return CURRENT.get();
    }

    public void enter(String className, String method, Object[] args) {
        stack.push(new Object[] { className + "." + method, Long.valueOf(System.currentTimeMillis()) });
    }

    public void exit() {
        Object[] top = stack.pop();
        logger.info(top[0] + " took " + (System.currentTimeMillis() - ((Long) top[1]).longValue()) + "ms");
    }
}
