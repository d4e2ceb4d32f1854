/*
 * Adds a growing offset to the system time, so readings never decrease across all callers.
 */
package com.syrorio.nodelink.utils;

/**
 * A clock in milliseconds that never goes back, even when the system clock is set back.
 */
public class SafeClock {

	static long last = 0;
	static long offset = 0;

	public static synchronized long currentTimeMillis() {
		long now = System.currentTimeMillis() + offset;
		if (now < last) {
			// For example, if the system clock falls 5000 ms behind the last reading, the offset
			// grows by 5000 and the time holds still.
			offset += last - now;
			now = last;
		}
		last = now;
		return now;
	}
}
