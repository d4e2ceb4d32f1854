/*
 * Wraps one socket in buffered data streams and writes every field big-endian, with strings in
 * modified UTF-8. A daemon reader thread decodes frames in a loop and hands each to
 * Node.packetArrived; any read error or end of stream closes the transport. Sending and closing
 * may come from other threads, so writes lock the output stream and closed is volatile.
 */
package com.syrorio.nodelink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A TCP socket carrying framed packets between two Nodes. A frame is: conversation key, sender
 * UID, data (length, -1 for none, then bytes), the number of out-of-band items and each item's
 * name and data. A thread reads the frames and hands them to the Node.
 */
public class Transport implements Runnable {

	/**
	 * A length above this is refused before any allocation, so a bad length field cannot ask for a
	 * huge array.
	 */
	static final int MAX_BLOCK = 64 * 1024 * 1024;

	final Node node;
	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	/**
	 * Read by Node without a lock, so it is volatile.
	 */
	volatile boolean closed = false;

	Transport(final Node node, final Socket socket) throws IOException {
		this.node = node;
		this.socket = socket;
		socket.setTcpNoDelay(NodeLink.DISABLE_NAGLE);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536));
		if (NodeLink.VERBOSE_SOCKETS) {
			System.out.println("[NL Transport] " + node + " opened " + socket);
		}
		// Started last so the reader sees fully set fields; the name comes from the remote address
		// and port.
		Thread t = new Thread(this, "Transport " + getHumanReadableTransportIdentifierFor(null));
		t.setDaemon(true);
		t.start();
	}

	void send(final int conv, final String from, final byte[] data, final String[] names, final byte[][] datas) throws IOException {
		// Holding the stream's lock for the whole frame keeps frames from concurrent senders from
		// interleaving.
		synchronized (out) {
			if (closed) {
				throw new IOException("Transport " + socket + " is closed");
			}
			out.writeInt(conv);
			out.writeUTF(from);
			writeBlock(data);
			// A null name array goes out as count 0, which the reader turns back into null arrays.
			out.writeInt(names == null ? 0 : names.length);
			for (int i = 0; names != null && i < names.length; i++) {
				out.writeUTF(names[i]);
				writeBlock(datas[i]);
			}
			// Each frame is flushed at once, because the 64 KB buffer would otherwise hold small
			// frames back.
			out.flush();
		}
	}

	private void writeBlock(final byte[] b) throws IOException {
		out.writeInt(b == null ? -1 : b.length);
		if (b != null) {
			out.write(b);
		}
	}

	private byte[] readBlock() throws IOException {
		int len = in.readInt();
		// Length -1 stands for a null block, as written by writeBlock.
		if (len < 0) {
			return null;
		}
		if (len > MAX_BLOCK) {
			throw new IOException("Block of " + len + " bytes is too large");
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	@Override
	public void run() {
		try {
			while (true) {
				int conv = in.readInt();
				String from = in.readUTF();
				byte[] data = readBlock();
				int n = in.readInt();
				String[] names = null;
				byte[][] datas = null;
				// A count of 0 or less leaves both arrays null, which Node's loops already guard
				// against.
				if (n > 0) {
					names = new String[n];
					datas = new byte[n][];
					for (int i = 0; i < n; i++) {
						names[i] = in.readUTF();
						datas[i] = readBlock();
					}
				}
				node.packetArrived(this, conv, from, data, names, datas);
			}
		} catch (IOException x) {
			if (NodeLink.VERBOSE_SOCKETS) {
				System.out.println("[NL Transport] " + socket + " ended: " + x);
			}
		} finally {
			// Every exit from the read loop closes the socket and removes this transport from its
			// Node.
			close();
		}
	}

	public String getHumanReadableTransportIdentifierFor(final Node n) {
		return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
	}

	/**
	 * May run twice, from a failed send and from the reader's finally; the second removal in Node
	 * finds nothing.
	 */
	void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException x) {
		}
		node.transportClosed(this);
	}
}
