/*
 * Counts the turns of one guarded loop. Once MAX_TURNS turns come within a second of the last
 * reset, every further turn sleeps 10 ms. BROKEN is static, so the stack trace prints once per
 * process, shared by all instances.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.SafeClock;

/**
 * Guards a loop that may spin without progress: LOOP() is called on each turn and reset() when
 * progress is made. A loop that turns more than MAX_TURNS times within a second is reported once,
 * BROKEN is set, and each further turn is slowed down.
 */
public class InfiniteLoop {

	public static boolean BROKEN = false;

	static final int MAX_TURNS = 100000;

	int turns = 0;

	long since = SafeClock.currentTimeMillis();

	public void LOOP() {
		if (++turns < MAX_TURNS) {
			return;
		}
		long now = SafeClock.currentTimeMillis();
		if (now - since < 1000) {
			if (!BROKEN) {
				BROKEN = true;
				new Exception("Loop spinning without progress").printStackTrace(System.out);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
			// This leaves turns at MAX_TURNS - 1, so the next ++ lands on MAX_TURNS again and
			// every later turn rechecks the clock.
			turns--;
			return;
		}
		// A second or more has passed since the last reset, so the turns were slow enough and
		// counting starts over.
		reset();
	}

	public void reset() {
		turns = 0;
		since = SafeClock.currentTimeMillis();
	}
}
