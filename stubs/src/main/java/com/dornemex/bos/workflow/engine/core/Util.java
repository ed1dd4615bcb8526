package com.dornemex.bos.workflow.engine.core;

import com.dornemex.cbos.process.vm.runtime.Execution;

/**
 * Stand-in for the host's flow helper: an added-sign execution ("appended" true) and the title
 * it gives its task message ("messageTitle").
 */
public final class Util {
    private Util() {
    }

    public static boolean isAppended(Execution e) {
        return "true".equals(String.valueOf(e.getProperty("appended")));
    }

    public static String getMessageTitle(Execution e) {
        return (String) e.getProperty("messageTitle");
    }
}
