/*
 * Keeps one count under the object's lock, and release wakes all waiters to recheck.
 */
package com.syrorio.nodelink.utils;

/**
 * A counting semaphore that takes and gives back any number of permits at once. Waiting threads
 * are not queued: whichever finds enough permits first takes them.
 */
public class UnqueuedSemaphore {

	int current;

	public UnqueuedSemaphore(final int permits) {
		current = permits;
	}

	/**
	 * Takes n permits, waiting for them; with mayOverdraw it waits only until some are there and
	 * may leave the count below 0. Says whether it had to wait.
	 */
	public synchronized boolean acquire(final int n, final boolean mayOverdraw) throws InterruptedException {
		boolean waited = false;
		// For example, with 3 permits left, acquire(10, false) waits for 10, while acquire(10,
		// true) goes ahead and leaves -7.
		while (mayOverdraw ? current <= 0 : current < n) {
			waited = true;
			wait();
		}
		current -= n;
		// true means the caller was held back at least once.
		return waited;
	}

	public synchronized void release(final int n) {
		current += n;
		notifyAll();
	}

	public synchronized int getCurrent() {
		return current;
	}
}
