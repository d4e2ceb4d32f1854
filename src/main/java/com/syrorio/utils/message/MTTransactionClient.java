package com.syrorio.utils.message;

import java.io.IOException;

/**
 * A client that sends a request Message and waits for its reply, safely from many threads.
 */
public interface MTTransactionClient
{
	public Message doTransaction(Message m) throws IOException;

	public Message directRead() throws IOException;
}
