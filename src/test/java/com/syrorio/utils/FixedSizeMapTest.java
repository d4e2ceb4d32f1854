/*
 * Checks that FixedSizeMap with capacity 2 evicts an entry when a third is put.
 */
package com.syrorio.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FixedSizeMapTest
{
	@Test(timeout = 5000)
	public void dropsTheEldestEntryPastCapacity()
	{
		FixedSizeMap map = new FixedSizeMap(16, 2);
		map.put("a", 1);
		map.put("b", 2);
		// Reading a does not keep it: a is still dropped as the eldest.
		map.get("a");
		map.put("c", 3);
		assertEquals(Arrays.asList("b", "c"), Arrays.asList(map.keySet().toArray()));
	}
}
