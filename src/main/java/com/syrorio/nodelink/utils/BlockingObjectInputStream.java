/*
 * Unbounded first-in first-out hand-off between threads, guarded by the object's own lock.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A queue of objects: add() puts one at the end, next() waits for the first one and takes it.
 */
public class BlockingObjectInputStream {

	LinkedList list = new LinkedList();

	public synchronized void add(final Object o) {
		list.addLast(o);
		notifyAll();
	}

	public synchronized Object next() throws InterruptedException, IOException {
		// Loops because wait can return without an add; a thread blocked here can only be released
		// by add or interruption.
		while (list.isEmpty()) {
			wait();
		}
		return list.removeFirst();
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized void clear() {
		list.clear();
	}
}
