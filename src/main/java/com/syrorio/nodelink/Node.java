/*
 * Moves framed packets between named endpoints and sorts what arrives into per-conversation
 * queues. The reader thread of each Transport calls packetArrived, which records that transport as
 * the route back to the sender. It then either appends the packet to an open Queue and wakes its
 * waiters, or hands it to the orphan listener, at most once per interval per conversation. Senders
 * look up a live route in transports and may dial the peer's host and port under connect_LOCK;
 * otherwise they retry every RETRY_EVERY ms until their timeout. The transports map is also the
 * monitor that send retries wait on, so a new route wakes them early.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.utils.FixedSizeMap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A packet endpoint named by a UID. Packets travel between Nodes over Transports and are queued on
 * the receiving Node by conversation until taken; packets for a conversation that is not open go
 * to the orphan packet listener. A Node made with a ServerSocket accepts connections, and holds
 * the new-link group open from the start. Packets to a Node go over the transport its packets last
 * came on, or over a new connection to its address when it was made with one.
 */
public class Node {

	/**
	 * Upper bound in ms on one wait between send attempts; a packet from the peer can end the wait
	 * sooner.
	 */
	static final long RETRY_EVERY = 250;

	String uid;
	String host;
	int port;
	ServerSocket server;
	/**
	 * When set, the first failed attempt throws instead of waiting for another transport.
	 */
	boolean noRetryOnBrokenTransport = false;
	OrphanPacketListener orphans;

	/**
	 * Conversation key to Queue.
	 */
	HashMap conversations = new HashMap();

	/**
	 * UID of a remote node to the transport that reaches it.
	 */
	HashMap transports = new HashMap();
	/**
	 * Every open transport, including accepted ones that no UID maps to yet, so that
	 * shutdownTransports can close them all.
	 */
	ArrayList allTransports = new ArrayList();
	/**
	 * Serialises dialling so that two senders to the same node share one new socket.
	 */
	Object connect_LOCK = new Object();
	/**
	 * Time of the last orphan delivery, keyed by boxed conversation key, for rate limiting in
	 * packetArrived.
	 */
	FixedSizeMap lastOrphan = new FixedSizeMap(16, 1000);

	/**
	 * One received frame: data may be null when the frame carries only out-of-band items, with
	 * names[i] paired to datas[i].
	 */
	static class Packet {
		byte[] data;
		String[] names;
		byte[][] datas;
	}

	/**
	 * Guarded by its own monitor. until is the last millisecond that accepts packets, and closed
	 * wakes readers so they return null.
	 */
	static class Queue {
		LinkedList packets = new LinkedList();
		long until;
		boolean closed = false;
	}

	/**
	 * A node known by its UID alone: this end of a client link, or a remote node that has sent to us.
	 */
	public Node(final String uid) {
		this.uid = uid;
	}

	/**
	 * A remote node reached by connecting to host:port.
	 */
	public Node(final String uid, final String host, final int port) {
		this(uid);
		this.host = host;
		this.port = port;
	}

	/**
	 * A node that accepts connections on the given server socket.
	 */
	public Node(final String uid, final ServerSocket server) {
		this(uid);
		this.server = server;
		// a client's request that comes before the server link waits for it
		setConversationOpen(new NodeLinkConversation(NodeLink.NEW_CHANNEL_GROUP));
		// Each accepted socket becomes a Transport, whose constructor starts its reader; the
		// peer's UID is learnt only from its first packet.
		Thread t = new Thread("Node " + uid + " accepting") {
			@Override
			public void run() {
				try {
					while (true) {
						addTransport(new Transport(Node.this, server.accept()));
					}
				} catch (IOException x) {
					if (NodeLink.VERBOSE_SOCKETS) {
						System.out.println("[NL Node] " + uid + " stopped accepting: " + x);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public String getUID() {
		return uid;
	}

	@Override
	public String toString() {
		return uid;
	}

	public void setNoRetryOnBrokenTransport(final boolean noRetry) {
		noRetryOnBrokenTransport = noRetry;
	}

	public void setOrphanPacketListener(final OrphanPacketListener l) {
		orphans = l;
	}

	/**
	 * A node without a server socket only has transports for its own links, so they end with them.
	 */
	public boolean isSingleUse() {
		return server == null;
	}

	public void setConversationOpen(final NodeLinkConversation conv) {
		setConversationOpen(conv, Long.MAX_VALUE);
	}

	/**
	 * Opens the conversation; packets that arrive after the given time are orphans.
	 */
	public void setConversationOpen(final NodeLinkConversation conv, final long until) {
		synchronized (conversations) {
			// Reopening keeps the existing queue and any packets already in it, and only moves its
			// deadline.
			Queue q = (Queue) conversations.get(conv.OBJKEY);
			if (q == null) {
				q = new Queue();
				conversations.put(conv.OBJKEY, q);
			}
			q.until = until;
		}
	}

	public void setConversationClosed(final NodeLinkConversation conv) {
		Queue q;
		synchronized (conversations) {
			// The queue is removed under the map lock, then marked closed under its own lock, so
			// no two locks are ever held together.
			q = (Queue) conversations.remove(conv.OBJKEY);
		}
		if (q != null) {
			synchronized (q) {
				q.closed = true;
				q.notifyAll();
			}
		}
	}

	/**
	 * The next packet's data, or null when the timeout (0 for none) passes or the conversation is
	 * closed. Out-of-band data on the way goes to the listener if it hears it.
	 */
	public byte[] nextPacketFromSpecific(final NodeLinkConversation conv, final long timeout, final TransportStatusListener l) {
		// A timeout of 0 or less turns into Long.MAX_VALUE, which waits without limit.
		long end = timeout <= 0 ? Long.MAX_VALUE : SafeClock.currentTimeMillis() + timeout;
		Queue q;
		synchronized (conversations) {
			q = (Queue) conversations.get(conv.OBJKEY);
		}
		if (q == null) {
			// A conversation that was never opened has no queue, so there is nothing to wait on.
			return null;
		}
		try {
			while (true) {
				Packet p;
				synchronized (q) {
					// Looping re-checks the deadline after every wake; packets already queued are
					// still returned after the queue is closed.
					while (q.packets.isEmpty()) {
						long left = end - SafeClock.currentTimeMillis();
						if (q.closed || left <= 0) {
							return null;
						}
						q.wait(left);
					}
					p = (Packet) q.packets.removeFirst();
				}
				// Out-of-band items are consumed even when the listener cannot take them, and they
				// are never requeued.
				for (int i = 0; p.names != null && i < p.names.length; i++) {
					if (l instanceof NodeOutOfBandListener) {
						((NodeOutOfBandListener) l).outOfBandData(p.names[i], p.datas[i]);
					}
				}
				// A frame with only out-of-band items does not end the call; the loop waits for
				// the next one.
				if (p.data != null) {
					return p.data;
				}
			}
		} catch (InterruptedException x) {
			return null;
		}
	}

	/**
	 * Opens the conversation for one packet, as nextPacketFromSpecific, then keeps it open for
	 * keepOpen ms more so that a packet arriving before the next call waits for it.
	 */
	public byte[] nextSinglePacketFromSpecific(final NodeLinkConversation conv, final long timeout, final long keepOpen, final TransportStatusListener l) {
		// The queue is open with no deadline while this call waits.
		setConversationOpen(conv);
		try {
			return nextPacketFromSpecific(conv, timeout, l);
		} finally {
			// Runs even on failure. For example, keepOpen 500 accepts packets for half a second
			// more; later ones become orphans until the next call.
			setConversationOpen(conv, SafeClock.currentTimeMillis() + keepOpen);
		}
	}

	public void sendToSpecific(final byte[] data, final Node to, final NodeLinkConversation conv, final long timeout) throws IOException {
		// This short form may dial the peer's address and tells no listener.
		sendToSpecific(data, to, conv, timeout, null, null, null, true);
	}

	public void sendToSpecific(final byte[] data, final Node to, final NodeLinkConversation conv, final long timeout, final TransportStatusListener l,
			final String[] oobNames, final byte[][] oobDatas) throws IOException {
		// Without mayConnect a send only uses a route already learnt from the peer's packets.
		sendToSpecific(data, to, conv, timeout, l, oobNames, oobDatas, false);
	}

	/**
	 * Sends a packet, waiting up to the timeout (0 for none) for a working transport. Only a send
	 * that may connect opens a new connection to the node's address; the others wait for one. A
	 * missing or broken transport is told to the listener as linkDown, and its recovery as linkOK.
	 */
	public void sendToSpecific(final byte[] data, final Node to, final NodeLinkConversation conv, final long timeout, final TransportStatusListener l,
			final String[] oobNames, final byte[][] oobDatas, final boolean mayConnect) throws IOException {
		long end = timeout <= 0 ? Long.MAX_VALUE : SafeClock.currentTimeMillis() + timeout;
		IOException failed = null;
		while (true) {
			// A transport that is closed counts as none, so a broken route is never reused.
			Transport t = liveTransport(to);
			if (t == null && mayConnect && to.host != null) {
				try {
					t = connect(to, end - SafeClock.currentTimeMillis());
				} catch (IOException x) {
					failed = x;
				}
			}
			// Keeps the first cause when dialling failed, otherwise reports the missing route.
			if (t == null && failed == null) {
				failed = new IOException("No transport to " + to);
			}
			if (t != null) {
				try {
					t.send(conv.key, uid, data, oobNames, oobDatas);
					// failed is never cleared, so any earlier failure in this call leads to linkOK
					// once a send works.
					if (failed != null && l != null) {
						l.linkOK();
					}
					return;
				} catch (IOException x) {
					failed = x;
					// Closing removes the transport from both maps through transportClosed, so the
					// next turn dials again or waits for a new route.
					t.close();
				}
			}
			if (l != null) {
				l.linkDown(failed);
			}
			long left = end - SafeClock.currentTimeMillis();
			if (noRetryOnBrokenTransport || left <= 0) {
				throw failed;
			}
			try {
				synchronized (transports) {
					// packetArrived calls notifyAll on transports when it learns a new route,
					// ending this wait early.
					transports.wait(Math.min(left, RETRY_EVERY));
				}
			} catch (InterruptedException x) {
				throw new InterruptedIOException("Interrupted sending to " + to);
			}
		}
	}

	private Transport liveTransport(final Node to) {
		synchronized (transports) {
			Transport t = (Transport) transports.get(to.uid);
			// A closed transport may still be in the map briefly between close and
			// transportClosed, so it is filtered here.
			return t == null || t.closed ? null : t;
		}
	}

	private Transport connect(final Node to, final long timeout) throws IOException {
		synchronized (connect_LOCK) {
			// Rechecked under the lock because another sender may have dialled while this one
			// waited.
			Transport t = liveTransport(to);
			if (t == null) {
				Socket s = new Socket();
				try {
					// The wait is clamped to at least 1 ms, because 0 means no limit to
					// Socket.connect, and to at most DEFAULT_INITIAL_TIMEOUT; with an unlimited
					// send the remaining time is huge and the clamp applies.
					s.connect(new InetSocketAddress(to.host, to.port), (int) Math.max(1, Math.min(timeout, NodeLink.DEFAULT_INITIAL_TIMEOUT)));
					t = new Transport(this, s);
				} catch (IOException x) {
					s.close();
					throw x;
				}
				// The transport's reader is already running, so a reply can arrive and set the
				// route before the put below; both store the same object.
				addTransport(t);
				synchronized (transports) {
					transports.put(to.uid, t);
				}
			}
			return t;
		}
	}

	void addTransport(final Transport t) {
		synchronized (transports) {
			allTransports.add(t);
		}
	}

	void transportClosed(final Transport t) {
		synchronized (transports) {
			allTransports.remove(t);
			// Removes the transport under every UID it served, since one socket can carry packets
			// from several senders.
			transports.values().removeIf(v -> v == t);
		}
	}

	/**
	 * Unlike sendToSpecific, this never dials or waits.
	 */
	public Transport getTransportForNode(final Node n) throws IOException {
		Transport t = liveTransport(n);
		if (t == null) {
			throw new IOException("No transport to " + n);
		}
		return t;
	}

	/**
	 * Closes every transport, and the server socket if there is one.
	 */
	public void shutdownTransports() {
		try {
			if (server != null) {
				// Closing the server socket ends the accepting thread.
				server.close();
			}
		} catch (IOException x) {
		}
		ArrayList all;
		synchronized (transports) {
			// A copy is closed outside the lock, because close calls back into transportClosed,
			// which changes allTransports.
			all = new ArrayList(allTransports);
		}
		for (Iterator i = all.iterator(); i.hasNext();) {
			((Transport) i.next()).close();
		}
	}

	/**
	 * Called by a transport's reader: replies to the sender go back over this transport.
	 */
	void packetArrived(final Transport t, final int conv, final String from, final byte[] data, final String[] names, final byte[][] datas) {
		synchronized (transports) {
			// The newest transport a sender used becomes its route, so replies follow it; a
			// transport closed in the meantime is not recorded.
			if (transports.get(from) != t && !t.closed) {
				transports.put(from, t);
				transports.notifyAll();
			}
		}
		Integer key = Integer.valueOf(conv);
		Queue q;
		synchronized (conversations) {
			q = (Queue) conversations.get(key);
		}
		// A packet after the queue's until time is treated as an orphan, as is one for a
		// conversation with no queue.
		if (q != null && q.until >= SafeClock.currentTimeMillis()) {
			Packet p = new Packet();
			p.data = data;
			p.names = names;
			p.datas = datas;
			synchronized (q) {
				q.packets.addLast(p);
				q.notifyAll();
			}
			return;
		}
		// Read once, so a listener changed at the same time is not seen half-way.
		OrphanPacketListener l = orphans;
		if (l == null) {
			return;
		}
		long now = SafeClock.currentTimeMillis();
		synchronized (lastOrphan) {
			Long last = (Long) lastOrphan.get(key);
			// For example, with getMaxRegularityInMs 1000, a second orphan for the same
			// conversation 300 ms after the first is dropped.
			if (last != null && now - last.longValue() < l.getMaxRegularityInMs()) {
				return;
			}
			lastOrphan.put(key, Long.valueOf(now));
		}
		// The sender is wrapped in a Node with no host, so replies to it can only use the route
		// recorded above.
		l.processOrphanPacket(data, conv, new Node(from), this);
	}
}
