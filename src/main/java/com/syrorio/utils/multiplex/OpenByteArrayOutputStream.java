package com.syrorio.utils.multiplex;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose buffer can be read without a copy.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream
{
	/**
	 * The internal buffer itself: only the first size() bytes are data.
	 */
	public byte[] getByteArray()
	{
		return buf;
	}
}
