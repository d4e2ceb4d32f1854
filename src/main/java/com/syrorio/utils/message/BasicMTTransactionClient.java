/*
 * Pairs a message reader and writer over a stream pair. Writing a request and reading its reply
 * happen under one lock, so concurrent callers cannot interleave their requests and replies.
 */
package com.syrorio.utils.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BasicMTTransactionClient implements MTTransactionClient
{
	private final Object LOCK = new Object();
    MessageReader min;
    MessageWriter mout;

    public BasicMTTransactionClient(InputStream bin, OutputStream bout, ThreadGroup tg, String name)
    {
        min = new MessageReader(bin, tg, name);
        mout = new MessageWriter(bout);
    }

    public BasicMTTransactionClient(InputStream bin, OutputStream bout)
    {
        min = new MessageReader(bin);
        mout = new MessageWriter(bout);
    }

    public Message doTransaction(Message m) throws IOException
    {
		synchronized (LOCK)
		{
                mout.write(m);
                m = min.read();
		}
        return m;
    }

	public Message directRead() throws IOException
	{
		// This shares the lock with doTransaction, so a direct read cannot take a reply that
		// belongs to a transaction in progress.
		synchronized (LOCK)
		{
			return min.read();
		}
	}
}
