/*
 * Big-endian conversions. For example, writeShort of 0x1234 stores 0x12 at off and 0x34 at off +
 * 1.
 */
package com.syrorio.nodelink.utils;

/**
 * Reads and writes numbers at an offset in a byte array, high byte first.
 */
public class ByteArrayUtils {

	public static short readShort(final byte[] b, final int off) {
		// Masking with 0xff stops sign extension, so a byte 0x80 adds 128 rather than -128.
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public static void writeShort(final byte[] b, final int off, final short s) {
		b[off] = (byte) (s >> 8);
		b[off + 1] = (byte) s;
	}

	public static void writeInt(final byte[] b, final int off, final int n) {
		for (int i = 0; i < 4; i++) {
			b[off + i] = (byte) (n >> (24 - 8 * i));
		}
	}

	public static long readLong(final byte[] b, final int off) {
		long l = 0;
		for (int i = 0; i < 8; i++) {
			// Eight shifts move the first byte to the top of the long, matching writeLong.
			l = (l << 8) | (b[off + i] & 0xff);
		}
		return l;
	}

	public static void writeLong(final byte[] b, final int off, final long l) {
		for (int i = 0; i < 8; i++) {
			b[off + i] = (byte) (l >> (56 - 8 * i));
		}
	}
}
