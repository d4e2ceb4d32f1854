package com.syrorio.utils.message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Messages written by MessageWriter (MessageUtils' format) from a stream.
 */
public class MessageReader implements MessageConstants
{
	DataInputStream in;

	public MessageReader(InputStream in)
	{
		this.in = new DataInputStream(new BufferedInputStream(in));
	}

	/**
	 * The thread group and name are the caller's labels for the reading side; reads happen on the
	 * caller's thread.
	 */
	public MessageReader(InputStream in, ThreadGroup tg, String name)
	{
		this(in);
	}

	/**
	 * Blocks for the next Message. The end of the stream, at or inside a message, is an IOException.
	 */
	public Message read() throws IOException
	{
		synchronized (in)
		{
			return MessageUtils.readMessage(in);
		}
	}
}
