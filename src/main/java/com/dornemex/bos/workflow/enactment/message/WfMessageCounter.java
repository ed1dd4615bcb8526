package com.dornemex.bos.workflow.enactment.message;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the workflow messages sent, one count per receiver, for each data center and solution.
 */
public final class WfMessageCounter {
	private static final ConcurrentHashMap<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();

	private WfMessageCounter() {
	}

	public static void increase(String databaseCenter, String solution, int count) {
		counts.computeIfAbsent(databaseCenter + "|" + solution, k -> new AtomicLong()).addAndGet(count);
	}

	/**
	 * How often c occurs in s; 0 for null.
	 */
	public static int charCount(String s, char c) {
		int n = 0;
		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == c) {
				n++;
			}
		}
		return n;
	}
}
