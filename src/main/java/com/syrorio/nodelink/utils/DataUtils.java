/*
 * Thin stream helpers: ints go through java.io data streams, while longs and strings are passed to
 * StreamUtils.
 */
package com.syrorio.nodelink.utils;

import com.syrorio.utils.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Numbers and strings on streams, in the format of StreamUtils.
 */
public class DataUtils {

	public static void writeInt(final OutputStream out, final int n) throws IOException {
		// A fresh DataOutputStream per call keeps no buffer, so the four big-endian bytes go
		// straight to out.
		new DataOutputStream(out).writeInt(n);
	}

	public static int readInt(final InputStream in) throws IOException {
		// Reads exactly four bytes, or throws EOFException when the stream ends first.
		return new DataInputStream(in).readInt();
	}

	public static void writeLong(final OutputStream out, final long l) throws IOException {
		StreamUtils.writeLong(out, l);
	}

	public static long readLong(final InputStream in) throws IOException {
		return StreamUtils.readLong(in);
	}

	public static void writeString(final OutputStream out, final String s) throws IOException {
		StreamUtils.writeStringUTF8(out, s);
	}

	public static String readNString(final InputStream in, final int max) throws IOException {
		// max is handed to StreamUtils unchanged.
		return StreamUtils.readNStringUTF8(in, max);
	}
}
