package com.syrorio.sdesktop.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataSizeFormatterTest {

	@Test
	public void unitsStepAt1024() {
		DataSizeFormatter f = new DataSizeFormatter();
		assertEquals("0 bytes", f.getFormattedSizeOneString(0));
		assertEquals("1023 bytes", f.getFormattedSizeOneString(1023));
		assertEquals("1 KB", f.getFormattedSizeOneString(1024));
		assertEquals("1.5 KB", f.getFormattedSizeOneString(1536));
		assertEquals("3 GB", f.getFormattedSizeOneString(3L << 30));
	}
}
