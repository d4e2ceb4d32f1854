/*
 * Checks how CustomerInfo splits a customer string into a name, key:value pairs, an [ID:..:ID] id
 * and a waiting time, and that toOriginalString writes it back so a second parse gives the same
 * text.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.syrorio.shelp.proxy.GeneralInfo;

public class CustomerInfoTest
{
	@Test(timeout = 5000)
	public void parsesAndWritesBackTheCustomerString()
	{
		GeneralInfo gi = new GeneralInfo();
		gi.name = "Ann {B} (k:v) (k2:v2) (SDemo:1) [ID:7:ID] (waiting 5m)";
		CustomerInfo info = CustomerInfo.parseGeneralInfo(gi);
		assertSame(gi, info.metadata);
		// Braces in the name come back as parentheses.
		assertEquals("Ann (B)", info.name);
		assertArrayEquals(new String[] {"k", "k2", "SDemo"}, info.keys);
		assertArrayEquals(new String[] {"v", "v2", "1"}, info.values);
		assertEquals("[ID:7:ID]", info.id);
		assertEquals("5m", info.waiting);

		CustomerInfo named = CustomerInfo.parseCustomerString("Name (k:v) (k2:v2) [ID:7:ID] (waiting 5m)");
		String original = named.toOriginalString();
		// The waiting part is kept apart and left out by toOriginalString.
		assertEquals("Name (k:v) (k2:v2) [ID:7:ID]", original);
		assertEquals(original, CustomerInfo.parseCustomerString(original).toOriginalString());
		// With true the key lookup ignores case, so K2 finds k2.
		assertEquals("v2", named.getValue("K2", true));

		named.name = "A (B)";
		named.values[0] = "x:(y)";
		// Parentheses and ':' inside the name and a value survive the round trip.
		CustomerInfo back = CustomerInfo.parseCustomerString(named.toOriginalString(), true);
		assertEquals("A (B)", back.name);
		assertEquals("x:(y)", back.getValue("k", false));
		// With true, the SDemo pair is left out of keys.
		assertEquals(0, CustomerInfo.parseCustomerString("Ann (SDemo:1) [ID:7:ID]", true).keys.length);
	}
}
