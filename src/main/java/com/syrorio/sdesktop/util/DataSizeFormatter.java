package com.syrorio.sdesktop.util;

import java.text.DecimalFormat;

/**
 * Formats a byte count for people: bytes, KB, MB, GB or TB (1024 steps).
 */
public class DataSizeFormatter {

	private static final String[] UNITS = { "bytes", "KB", "MB", "GB", "TB" };

	private DecimalFormat format = new DecimalFormat("0.#");

	public String getFormattedSizeOneString(long size) {
		double d = size;
		int unit = 0;
		while (d >= 1024 && unit < UNITS.length - 1) {
			d /= 1024;
			unit++;
		}
		if (unit == 0) {
			return size + " " + UNITS[0];
		}
		return format.format(d) + " " + UNITS[unit];
	}
}
