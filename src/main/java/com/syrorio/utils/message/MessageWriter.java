/*
 * Serializes messages onto an output stream under a lock. By default the stream is wrapped in a
 * BufferedOutputStream. When BUFFER_FIRST is set, each message is encoded into a reused byte
 * buffer, then written in one call and flushed.
 */
package com.syrorio.utils.message;

import com.syrorio.utils.multiplex.OpenByteArrayOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MessageWriter implements MessageConstants
{
	OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
	OutputStream out;
	Object LOCK = new Object();
    static boolean BUFFER_FIRST = false;

	public MessageWriter(OutputStream out)
	{
        // BUFFER_FIRST is read here and again on each write, so changing it between the two mixes
        // the paths.
        if(BUFFER_FIRST) this.out = out;
		else this.out = new BufferedOutputStream(out);
	}

	public void write(Message m) throws IOException
	{
		synchronized (LOCK)
		{
            if(BUFFER_FIRST)
            {
                // Drops the previous message's bytes; the lock keeps two writers from filling bout
                // at once.
                bout.reset();
	            MessageUtils.writeMessage(bout, m);
                out.write(bout.getByteArray(), 0, bout.size());
                out.flush();
            }
            else
            {
                MessageUtils.writeMessage(out, m);
            }
        }
	}

	public void write(byte messageBytes[]) throws IOException
	{
        synchronized (LOCK)
		{
    		out.write(messageBytes, 0, messageBytes.length);
			out.flush();
        }
	}
}
