/*
 * Wraps a FixedSizeMap built with 16 and the given size. Both methods lock the Cache, so threads
 * use the one map one at a time.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.utils.FixedSizeMap;

/**
 * Remembers at most the given number of entries; the oldest ones are dropped first.
 */
public class Cache {

	FixedSizeMap map;

	public Cache(final int size) {
		map = new FixedSizeMap(16, size);
	}

	public synchronized void addToCache(final Object key, final Object value) {
		map.put(key, value);
	}

	public synchronized Object getFromCache(final Object key) {
		return map.get(key);
	}
}
