package com.dornemex.bos.util.backport;

import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the host's backport collections helper: sorts like java.util.Collections.
 */
public final class Collections {
    private Collections() {
    }

    public static void sort(List list, Comparator c) {
        java.util.Collections.sort(list, c);
    }
}
