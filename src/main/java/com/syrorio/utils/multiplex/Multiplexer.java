package com.syrorio.utils.multiplex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Carries several numbered byte streams over one connection. Every write goes out as a frame:
 * channel (int), length (int), bytes. A reader thread queues incoming frames under their channel,
 * so a channel nobody reads never holds up the others. When the connection ends, every channel's
 * input ends too.
 */
public class Multiplexer extends Thread
{
	private static final int MAX_FRAME = 1 << 24;

	DataInputStream in;
	DataOutputStream out;
	Channel[] channels;

	public Multiplexer(InputStream in, OutputStream out, int count)
	{
		super("MultiplexerThread");
		this.in = new DataInputStream(new BufferedInputStream(in));
		this.out = new DataOutputStream(new BufferedOutputStream(out));
		channels = new Channel[count];
		for (int i = 0; i < count; i++) channels[i] = new Channel(i);
		setDaemon(true);
		start();
	}

	public InputStream getInputStream(int channel)
	{
		return channels[channel].input;
	}

	public OutputStream getOutputStream(int channel)
	{
		return channels[channel].output;
	}

	/**
	 * Closes the connection both ways; every channel's input then ends.
	 */
	public void close()
	{
		try { out.close(); } catch (IOException x) { }
		try { in.close(); } catch (IOException x) { }
	}

	public void run()
	{
		try
		{
			while (true)
			{
				int channel = in.readInt();
				int len = in.readInt();
				if (channel < 0 || channel >= channels.length || len < 0 || len > MAX_FRAME)
					throw new IOException("Bad frame: channel " + channel + ", length " + len);
				byte[] b = new byte[len];
				in.readFully(b);
				channels[channel].input.add(b);
			}
		}
		catch (IOException e)
		{
			for (int i = 0; i < channels.length; i++) channels[i].input.add(null);
			close();
		}
	}

	class Channel
	{
		final int id;
		final ChannelInputStream input = new ChannelInputStream();
		final OutputStream output = new OutputStream()
		{
			public void write(int b) throws IOException
			{
				write(new byte[] {(byte)b}, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				if (len == 0) return;
				synchronized (out)
				{
					out.writeInt(id);
					out.writeInt(len);
					out.write(b, off, len);
				}
			}

			public void flush() throws IOException
			{
				synchronized (out)
				{
					out.flush();
				}
			}
		};

		Channel(int id)
		{
			this.id = id;
		}
	}

	/**
	 * The queued frames of one channel; a null frame marks the end.
	 */
	static class ChannelInputStream extends InputStream
	{
		LinkedList<byte[]> frames = new LinkedList<byte[]>();
		boolean ended = false;
		int pos = 0;

		synchronized void add(byte[] b)
		{
			if (b == null) ended = true;
			else frames.add(b);
			notifyAll();
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		public synchronized int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0) return 0;
			while (frames.isEmpty())
			{
				if (ended) return -1;
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					throw new IOException("Interrupted");
				}
			}
			byte[] frame = frames.getFirst();
			int n = Math.min(len, frame.length - pos);
			System.arraycopy(frame, pos, b, off, n);
			pos += n;
			if (pos == frame.length)
			{
				frames.removeFirst();
				pos = 0;
			}
			return n;
		}

		public synchronized int available()
		{
			return frames.isEmpty() ? 0 : frames.getFirst().length - pos;
		}
	}
}
