/*
 * Checks that BasicMTTransactionClient matches each reply to its own request when two threads
 * share one connection. An echo thread on the server end of a loopback socket answers each message
 * with its type plus one and "re:" before its text; each client thread sends 200 requests and
 * records any reply that does not fit.
 */
package com.syrorio.utils.message;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BasicMTTransactionClientTest
{
	@Test(timeout = 20000)
	public void concurrentTransactionsGetTheirOwnReplies() throws Exception
	{
		// A backlog of 1 is enough for the single client, which connects before accept.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			 Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
			 final Socket server = ss.accept())
		{
			Thread echo = new Thread()
			{
				public void run()
				{
					try
					{
						MessageReader in = new MessageReader(server.getInputStream());
						MessageWriter out = new MessageWriter(server.getOutputStream());
						while (true)
						{
							Message request = in.read();
							// Type i*2 comes back as i*2+1, so a reply swapped between threads or
							// requests shows in its type or its text.
							Message reply = new Message(request.getType() + 1);
							reply.append("re:" + request.getAsString(0));
							out.write(reply);
						}
					}
					catch (Exception end)
					{
					}
				}
			};
			// The echo loop ends through an exception once the sockets close at the end of the
			// try.
			echo.start();

			final BasicMTTransactionClient tc = new BasicMTTransactionClient(client.getInputStream(), client.getOutputStream());
			final List<String> errors = new ArrayList<String>();
			Thread[] threads = new Thread[2];
			for (int t = 0; t < threads.length; t++)
			{
				final String name = "t" + t;
				threads[t] = new Thread()
				{
					public void run()
					{
						try
						{
							for (int i = 0; i < 200; i++)
							{
								Message m = new Message(i * 2);
								m.append(name + "-" + i);
								Message reply = tc.doTransaction(m);
								if (reply.getType() != i * 2 + 1 || !reply.getAsString(0).equals("re:" + name + "-" + i))
									synchronized (errors) { errors.add(reply.toString()); }
							}
						}
						catch (Exception e)
						{
							synchronized (errors) { errors.add(e.toString()); }
						}
					}
				};
				threads[t].start();
			}
			for (Thread t : threads) t.join();
			// Compared as text so any recorded failures show in the assertion message.
			assertEquals("[]", errors.toString());
		}
	}
}
