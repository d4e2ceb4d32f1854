/*
 * Reuse store guarded by the object's lock.
 */
package com.syrorio.nodelink.utils;

import java.util.LinkedList;

/**
 * Keeps objects that are done with so they can be used again.
 */
public class ObjectPool {

	static final int MAX = 1000;

	LinkedList pool = new LinkedList();

	/**
	 * An object returned earlier, or null if there is none.
	 */
	public synchronized Object getFromPool() {
		// Last in, first out: the most recently returned object comes back first.
		return pool.isEmpty() ? null : pool.removeLast();
	}

	public synchronized void returnToPool(final Object o) {
		// Objects returned past MAX are dropped.
		if (pool.size() < MAX) {
			pool.addLast(o);
		}
	}
}
