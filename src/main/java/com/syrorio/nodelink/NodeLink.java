/*
 * NodeLink turns packet conversations between two Nodes into a reliable, ordered byte stream. A
 * client constructor and a server constructor handshake on a shared group conversation to agree on
 * protocol version, clock skew, buffer sizes and four session conversation keys, and then
 * startStreams launches nine worker threads. Bytes written to the output stream are cut into
 * packets by PacketWriter, stamped with their offset and send time, sent, and kept in history
 * until the remote side validates them. PacketReader feeds incoming data into the holey input
 * buffer and queues ACKs, resend requests make PacketResender replay packets from history, and
 * keepalives carry FYI offsets and RTT echoes. channelDied is the single shutdown path, and the
 * dead flag makes it run only once.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.Cache;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.IndentingPrintStream;
import com.syrorio.utils.multiplex.OpenByteArrayOutputStream;
import com.syrorio.nodelink.utils.SafeClock;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;
import com.syrorio.nodelink.vis.NLInfoFeed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class NodeLink implements TransportStatusListener, NodeOutOfBandListener {

	static {
		// Standard JVM DNS cache settings: failed lookups are not cached, and successful ones are
		// cached for only 5 seconds, so a reconnect resolves the address again.
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		System.setProperty("networkaddress.cache.ttl", "5");
		// Calling SafeClock here makes the JVM initialise that class while NodeLink itself is
		// being initialised.
		SafeClock.currentTimeMillis();
	}

	/**
	 * How often to send keep alive packets.
	 */
	public static int KEEPALIVE_WRITE_EVERY = 5000;

	/**
	 * How often to send FYI packets telling the remote side how much data has been written
	 * but not yet validated.
	 */
	public static int FYI_WRITE_EVERY = 500;

	/**
	 * When using NodeLinkFlowController, how often to send RTT keepalive packets.
	 */
	public static int FLOW_RTT_ECHO_WRITE_EVERY = 750;

	/**
	 * Protocol version sent to remote nodes during the handshake.
	 */
	private static final int PROTOCOL_VERSION = 5;

	public static final boolean VERBOSE_PACKET_OVERHEAD = false;

	public static final boolean VERBOSE_CONVERSATION = false;

	/**
	 * When true, writeDataPacket logs every write that waited more than 10 ms for
	 * unacknowledged-data permits.
	 */
	public static final boolean VERBOSE_WRITE_RESTRICTOR_CHOKING = true;

	public static final boolean VERBOSE_UITHREAD = false;

	/**
	 * Disable Nagle's algorithm.
	 */
	public static boolean DISABLE_NAGLE = true;

	/**
	 * Print debug status messages.
	 */
	public static boolean VERBOSE_PACKET_SEND_RESEND = false;
	public static boolean VERBOSE_PACKET_SEND_NORMAL = false;
	public static boolean VERBOSE_HOLEY_BIG_BUFFER = false;
	public static boolean VERBOSE_RESEND = false;
	public static boolean VERBOSE_FLOW_RATE = false;
	public static boolean VERBOSE_RTT = false;
	public static boolean VERBOSE_ACKS = false;
	public static boolean VERBOSE_BUFFERS = false;
	public static boolean VERBOSE_KEEPALIVE = false;
	public static boolean VERBOSE_CLOCK_SKEW = false;
	public static boolean VERBOSE_UNACKED_HISTORY = false;
	public static boolean VERBOSE_SOCKETS = false;
	public static boolean VERBOSE_FYI = false;

	/**
	 * Send a keepalive / FYI straight away when the system clock is detected to have changed.
	 */
	public static boolean FIX_SYSTEM_CLOCK_CHANGES = true;

	/**
	 * Clamps the input to at least 512 and sets the per-write limit to a fifth of it, capped at
	 * 100000. For example, 2,000,000 gives a per-write limit of min(400000, 100000) = 100000, and
	 * 1,000 gives 200. Links copy these defaults into their fields when they are constructed, and
	 * a server sends the defaults to its clients, so links that already exist are not affected.
	 */
	public static void setMaxUnacknowlegedDataHalf(final int newlen) {
		int len = newlen;
		if (len < 512) {
			len = 512;
		}
		DEFAULT_MAX_UNACKED_DATA = len;
		DEFAULT_MAX_DATA_PER_WRITE = Math.min(len / 5, 100000);
	}

	public static int DEFAULT_MAX_UNACKED_DATA = 2500000;

	public static int DEFAULT_MAX_DATA_PER_WRITE = 200000;

	public static int DEFAULT_BUFFER_SIZE = 2000;

	/**
	 * In NodeLinkFlowController mode, the maximum packet size.
	 */
	public static int DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE = 1250;

	/**
	 * Default 10s for initial timeout
	 */
	public static int DEFAULT_INITIAL_TIMEOUT = 1000 * 10;

	/**
	 * Default 3m for reconnect timeout
	 */
	public static int DEFAULT_RECONNECT_TIMEOUT = 1000 * 180;

	/**
	 * The server constructor replaces a timeoutInitial of 0 with DEFAULT_INITIAL_TIMEOUT for its
	 * handshake reply sends and for its wait for the reply.
	 */
	public static int INFINITE_TIMEOUT = 0;

	/**
	 * 10^12 ms is roughly 31.7 years, so a link with this reconnect timeout practically never
	 * times out.
	 */
	public static long INFINITE_RECONNECT_TIMEOUT = 1000000000000L;

	/**
	 * Default group conversation key: clients send their requests to it and servers listen on it
	 * when no other group is given.
	 */
	public static int NEW_CHANNEL_GROUP = -1000000000;

	/**
	 * One listener instance is shared by every link and is installed on each node that a link is
	 * built on.
	 */
	private static final OrphanPacketListener ORPHANS = new NodeLinkOrphanPacketListener();

	/**
	 * Info feed for a GUI display showing what the NodeLink is currently doing.
	 * 
	 * null to not use it.
	 */
	public static NLInfoFeed INFO_FEED = null;

	/**
	 * Written as the first long of a keepalive packet to announce termination. KeepaliveReader
	 * compares incoming keepalives against it, and the orphan listener replies with it.
	 */
	private static final long FINISHED = -1111111111;

	/**
	 * Type tags in the first short of ack-conversation packets. AckReader uses them to tell a
	 * 10-byte RTT echo from a 26-byte data ACK.
	 */
	private static final short RTT_ECHO = 0x5777;

	private static final short ACK_DATA = 0x4444;

	/**
	 * Sent by the client to tell the server the handshake is complete
	 */
	private static final int OK_READY = 50674385;

	boolean reconnecting = false;

	/**
	 * Set by channelDied: true for stop() and for remote FINISHED, false when a timeout or failure
	 * ends the link.
	 */
	boolean gracefullyTerminated = false;

	Node me;

	Node target;

	/**
	 * Lock order is write_LOCK first, then history_LOCK, in both writeDataPacket and
	 * PacketResender. AckReader and historySizeBytes take only history_LOCK.
	 */
	Object write_LOCK = new Object();
	Object history_LOCK = new Object();

	/**
	 * The server assigns the four keys as key, key+1, key+2 and key+3, in this order of fields.
	 * The client copies them from the handshake reply.
	 */
	NodeLinkConversation conversation;
	NodeLinkConversation conversationKeepalive;
	NodeLinkConversation conversationAck;
	NodeLinkConversation conversationResend;
	long timeoutInitial = DEFAULT_INITIAL_TIMEOUT;
	long timeout = DEFAULT_RECONNECT_TIMEOUT;

	/**
	 * Each individual send and poll uses timeout / retriesBeforeTimeout. With the default 180000
	 * ms timeout that is 36000 ms per attempt.
	 */
	int retriesBeforeTimeout = 5;

	/**
	 * These start from the static defaults. A client overwrites them with the server's values when
	 * the remote version is at least 3.
	 */
	int maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;

	int maxUnackedData = DEFAULT_MAX_UNACKED_DATA;

	int bufferSize = DEFAULT_BUFFER_SIZE;

	int unackedSpace = maxUnackedData;

	// number of bytes allowed to be unACKed by receiving side

	private UnqueuedSemaphore writeRestrictor = new UnqueuedSemaphore(maxUnackedData);

	/**
	 * Total payload bytes sent so far. The value before each write is the offset stamped into that
	 * packet's header. writeRestrictor, declared above, limits how far this can run ahead of
	 * writtenAcked: PacketWriter acquires one permit per payload byte and AckReader releases them.
	 */
	long written = 0;

	/**
	 * Highest received count reported by a remote ACK. Only increases in it release write permits.
	 */
	long writtenAcked = 0;

	/**
	 * Highest contiguous count the remote side has validated. flushAllBuffers waits for it to
	 * reach written, and KeepaliveWriter sends FYIs while it lags.
	 */
	long writtenValid = 0;

	long historyAcked = 0;

	/**
	 * received is the highest end offset seen in any data packet. receivedValid is the contiguous
	 * count returned by bufin.addData. Both are echoed in every ACK.
	 */
	long received = 0;

	long receivedValid = 0;

	long lastAck = 0;

	/**
	 * Sent packets in offset order, each laid out as [offset 8][send time 8][payload]. The head is
	 * trimmed by AckReader, and PacketResender replays from it.
	 */
	LinkedList history = new LinkedList();

	/**
	 * Reassembles data packets that may arrive out of order. Its contiguous count drives
	 * receivedValid.
	 */
	private HoleyBigBuffer bufin;

	/**
	 * Application writes collect here until PacketWriter fetches them in chunks.
	 */
	private ContinuousByteOutputStream bufout = new ContinuousByteOutputStream(DEFAULT_BUFFER_SIZE);

	/**
	 * Non-null only for links constructed with flowControlled true. Every use of it is guarded by
	 * a null check.
	 */
	private NodeLinkFlowController flow;

	/**
	 * Statistics on how well the connection is working.
	 */
	NodeLinkStats stats = new NodeLinkStats();

	/**
	 * Copies the live counters into the single shared stats object and returns that same instance
	 * every time, so callers see later calls overwrite it.
	 */
	public NodeLinkStats getStats() {
		stats.sent = written;
		stats.received = received;
		stats.currentTime = System.currentTimeMillis();
		return stats;
	}

	/**
	 * Client only, called during the handshake before startStreams. AckReader and PacketWriter
	 * copy writeRestrictor when they are constructed, so replacing it later would leave them
	 * holding a stale semaphore.
	 */
	private void recreateBuffersFromRemoteSpecification() {
		if (VERBOSE_BUFFERS) {
			System.out.println("Recreating buffers from remote spec [" + maxUnackedData + "] >>" + maxDataPerWrite + " <>" + bufferSize);
		}

		try {
			// Closes the default-sized input buffer made at the start of the constructor. Any
			// failure is ignored because the buffer is about to be discarded anyway.
			bufin.setClosed();
		} catch (Exception x) {
		}
		writeRestrictor = null;
		bufin = null;
		bufout = null;

		writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
		bufin = new HoleyBigBuffer(this, bufferSize);
		bufout = new ContinuousByteOutputStream(bufferSize);
	}

	Object dead_LOCK = new Object();

	/**
	 * Once true, every worker loop exits on its next check, and channelDied refuses to run again.
	 */
	boolean dead = false;

	boolean amclient = false;

	/**
	 * Outgoing packets for AckWriter. PacketReader keeps only its latest ACK queued, and
	 * KeepaliveReader adds RTT echoes.
	 */
	BlockingObjectInputStream acks = new BlockingObjectInputStream();

	/**
	 * Resend requests waiting for ResendWriter, each [clock][start][end].
	 */
	BlockingObjectInputStream resends = new BlockingObjectInputStream();

	/**
	 * Difference between our clock and the remote clock (for this link)
	 */
	long clock_skew = 0;

	byte[] empty_packet = new byte[8];

	/**
	 * Set to 1 when the client receives an empty reply. Out-of-band sends need at least 2, and
	 * buffer and key negotiation needs at least 3.
	 */
	int REMOTE_PROTOCOL_VERSION = PROTOCOL_VERSION;

	static Object keys_LOCK = new Object();

	/**
	 * Session keys start at 0 and step by 10 (0, 10, 20, …). Each session uses key through key+3,
	 * so the keepalive key always ends in 1.
	 */
	static int keys = 0;

	static int trkeys;
	static {
		// Example: a millisecond clock ending in 123456 gives 12345600 + 9 = 12345609. Stepping by
		// 10 keeps the last digit at 9, so a temporary key never ends in 1 and the orphan listener
		// never answers it with FINISHED. The largest starting value, 99999909, is far below the
		// wrap limit.
		trkeys = (int) ((System.currentTimeMillis() % 1000000L));
		trkeys *= 100;
		trkeys += 9; // make sure never any chance of getting 0
	}

	/**
	 * Returns the current value and then advances by 10, wrapping to 0 once the counter passes
	 * 2,000,000,000. The same keys can therefore recur after about 200 million sessions in one
	 * JVM.
	 */
	private static int nextSessionKey() {
		synchronized (keys_LOCK) {
			int out = keys;
			keys += 10; // leave some room for interlacing two channels
			if (keys > 2000000000) {
				// out of number space
				keys = 0;
			}
			return out;
		}
	}

	/**
	 * Key for the temporary conversation used while handshaking.
	 */
	private static int nextTempResponseKey() {
		// Uses the same lock and wrap rule as nextSessionKey, but works on the separate trkeys
		// counter.
		synchronized (keys_LOCK) {
			int out = trkeys;
			trkeys += 10;
			if (trkeys > 2000000000) {
				// out of number space
				trkeys = 0;
			}
			return out;
		}
	}

	public String getHumanReadableTransportSpecificRemoteIdentifier() throws Exception {
		// Any exception from the node or the transport passes straight to the caller.
		Transport t = me.getTransportForNode(target);
		return t.getHumanReadableTransportIdentifierFor(target);
	}

	public Node getTargetNode() {
		return target;
	}

	public Node getMyNode() {
		return me;
	}

	NodeLink terminateInTandem;

	/**
	 * Links the two NodeLinks so that stopping one stops the other.
	 */
	public void terminateInTandem(final NodeLink nl) {
		// A null argument leaves this link unpaired.
		if (nl == null) { return; }
		// Both directions are set, so whichever link dies first stops the other. When the second
		// link's channelDied calls stop on the first, the call returns at once because the first
		// is already dead.
		nl.terminateInTandem = this;
		this.terminateInTandem = nl;
	}

	public NodeLink getNodeLinkToTerminateInTandem() {
		return terminateInTandem;
	}

	/**
	 * Connects from a client to a server.
	 */
	public NodeLink(final Node home, final Node remote) throws Exception {
		this(home, remote, false);
	}

	public NodeLink(final Node home, final Node remote, final boolean flowControlled) throws Exception {
		// Uses the default group conversation and the default initial and reconnect timeouts.
		this(home, remote, NodeLink.NEW_CHANNEL_GROUP, NodeLink.DEFAULT_INITIAL_TIMEOUT, NodeLink.DEFAULT_RECONNECT_TIMEOUT, flowControlled);
	}

	public NodeLink(final Node home, final Node remote, final int initialTimeout, final long reconnectTimeout) throws Exception {
		this(home, remote, initialTimeout, reconnectTimeout, false);
	}

	public NodeLink(final Node home, final Node remote, final int initialTimeout, final long reconnectTimeout, final boolean flowControlled) throws Exception {
		this(home, remote, NodeLink.NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled);
	}

	/**
	 * Connects from a client to a server, using the given group conversation for the initial request.
	 */
	public NodeLink(final Node home, final Node remote, final int generalGroup, final int initialTimeout, final long reconnectTimeout) throws Exception {
		this(home, remote, generalGroup, initialTimeout, reconnectTimeout, false);
	}

	public NodeLink(final Node home, final Node remote, final int generalGroup, final int initialTimeout, final long reconnectTimeout, final boolean flowControlled)
			throws Exception {
		// Passes false, so the node is not told to avoid retrying over broken transports.
		home.setNoRetryOnBrokenTransport(false);
		if (flowControlled) {
			flow = new NodeLinkFlowController();
		}

		// A default-sized buffer exists from the start so the failure paths below have something
		// to close. It is replaced if the server sends buffer sizes.
		bufin = new HoleyBigBuffer(this, DEFAULT_BUFFER_SIZE);
		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;

		amclient = true;

		me = home;

		me.setOrphanPacketListener(ORPHANS);

		// respond using temporary conversation
		NodeLinkConversation tempConversation = new NodeLinkConversation(nextTempResponseKey());
		// For remote versions below 3 this temporary conversation stays the data conversation. The
		// other three conversations are assigned only inside the version-3 branch.
		conversation = tempConversation; 
		
		// Senders ID string, tempcon, protocol v
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Request layout is UID string, temporary key, protocol version, local time. The server
		// reads the same fields in the same order.
		DataUtils.writeString(bout, home.getUID());
		DataUtils.writeInt(bout, tempConversation.key);
		DataUtils.writeInt(bout, PROTOCOL_VERSION);
		DataUtils.writeLong(bout, System.currentTimeMillis());
		
		// The reply conversation is opened before the request is sent, so a fast reply has an open
		// conversation to arrive on.
		me.setConversationOpen(tempConversation);
		home.sendToSpecific(bout.toByteArray(), remote, new NodeLinkConversation(generalGroup), timeoutInitial);

		// A null result means no reply came within timeoutInitial.
		byte[] p = me.nextPacketFromSpecific(tempConversation, timeoutInitial, null);

		// Cleanup is best effort, so its own errors are swallowed and only the "No one is
		// responding" exception reaches the caller.
		if (p == null) {
			try {
				bufin.setClosed();
			} catch (Throwable e) {
			} // just try
			try {
				me.setConversationClosed(tempConversation);
			} catch (Throwable e) {
			} // just try
			throw new Exception("No one is responding");
		}

		// An empty reply is read as a version-1 server that sends no timestamp, so the skew stays
		// unknown at 0.
		if (p.length == 0) {
			REMOTE_PROTOCOL_VERSION = 1;
			clock_skew = 0; // unknown
		} else {
			ByteArrayInputStream bin = new ByteArrayInputStream(p);
			REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);

			setRemoteClock(DataUtils.readLong(bin));

			// Version-3 reply after the version and time: max unacked, one ignored int (the server
			// writes -1), max per write, buffer size, then the four session keys.
			if (REMOTE_PROTOCOL_VERSION >= 3) {
				int remoteMaxUnackedData = DataUtils.readInt(bin);
				DataUtils.readInt(bin);
				int remoteMaxDataPerWrite = DataUtils.readInt(bin);
				int remoteBufferSize = DataUtils.readInt(bin);
				// Sizes are rejected before they can be used to size the semaphore and the
				// buffers.
				if (remoteMaxUnackedData <= 0 || remoteMaxDataPerWrite <= 0 || remoteBufferSize <= 0) {
					try {
						bufin.setClosed();
					} catch (Throwable e) {
					} // just try
					try {
						me.setConversationClosed(tempConversation);
					} catch (Throwable e) {
					} // just try
					throw new Exception("Remote node sent invalid buffer sizes");
				}
				maxUnackedData = remoteMaxUnackedData;
				maxDataPerWrite = remoteMaxDataPerWrite;
				bufferSize = remoteBufferSize;
				// Must run after the three fields above are set, because it builds the new objects
				// from them.
				recreateBuffersFromRemoteSpecification();

				conversation = new NodeLinkConversation(DataUtils.readInt(bin));
				conversationKeepalive = new NodeLinkConversation(DataUtils.readInt(bin));
				conversationAck = new NodeLinkConversation(DataUtils.readInt(bin));
				conversationResend = new NodeLinkConversation(DataUtils.readInt(bin));

				// The session conversations are opened before OK_READY goes out, so data the
				// server sends straight after the handshake is accepted.
				home.setConversationOpen(conversation);
				home.setConversationOpen(conversationKeepalive);
				home.setConversationOpen(conversationAck);
				home.setConversationOpen(conversationResend);

				// tell the server the handshake is complete
				byte[] b = new byte[4];
				// Sent on the temporary key, which the server knows as respondOnConversation.
				ByteArrayUtils.writeInt(b, 0, OK_READY);
				// In flow-controlled mode the packet is sent four times with 750 ms pauses, which
				// adds 2.25 s to the handshake. The server reads one copy and then closes that
				// conversation. Later copies arrive on a key ending in 9, which the orphan
				// listener ignores.
				if (flowControlled) {
					home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
					Thread.sleep(750);
					home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
					Thread.sleep(750);
					home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
					Thread.sleep(750);
					home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
				} else {
					home.sendToSpecific(b, remote, tempConversation, timeoutInitial);
				}
			}
		}

		// From here on, packets still arriving on the temporary key are treated as orphans.
		me.setConversationClosed(tempConversation);

		// target is assigned only after the handshake succeeds. Every earlier send uses the remote
		// parameter instead.
		target = remote;

		stats.sessionStarted = System.currentTimeMillis();
		startStreams();
	}

	/**
	 * Server side, waits for an incoming request from a client
	 */
	public NodeLink(final Node home) throws Exception {
		this(home, false);
	}

	public NodeLink(final Node home, final boolean flowControlled) throws Exception {
		this(home, NodeLink.NEW_CHANNEL_GROUP, NodeLink.DEFAULT_INITIAL_TIMEOUT, NodeLink.DEFAULT_RECONNECT_TIMEOUT, flowControlled);
	}

	public NodeLink(final Node home, final int initialTimeout, final long reconnectTimeout) throws Exception {
		this(home, initialTimeout, reconnectTimeout, false);
	}

	public NodeLink(final Node home, final int initialTimeout, final long reconnectTimeout, final boolean flowControlled) throws Exception {
		this(home, NodeLink.NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout, flowControlled);
	}

	/**
	 * Server side, waits on the given group conversation for an incoming request from a client
	 * and negotiates the session conversations and buffer sizes.
	 */
	public NodeLink(final Node home, final int generalGroup, final int initialTimeout, final long reconnectTimeout, final boolean flowControlled) throws Exception {
		// The server side mirrors the client's setup: retries are allowed, the flow controller is
		// optional, a default buffer is created, and the orphan listener is installed.
		home.setNoRetryOnBrokenTransport(false);
		if (flowControlled) {
			flow = new NodeLinkFlowController();
		}

		bufin = new HoleyBigBuffer(this, DEFAULT_BUFFER_SIZE);
		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;

		me = home;

		me.setOrphanPacketListener(ORPHANS);

		// request using the shared always-open channel
		byte[] p = home.nextSinglePacketFromSpecific(new NodeLinkConversation(generalGroup), timeoutInitial, timeoutInitial + 5000L, null);

		// A null result means no client request arrived. The buffer is closed and the constructor
		// throws.
		if (p == null) {
			try {
				bufin.setClosed();
			} catch (Exception x) {
				x.printStackTrace();
			}
			throw new Exception("No one is responding");
		}

		ByteArrayInputStream bin = new ByteArrayInputStream(p);
		// The sender's UID becomes the target node. A limit of 100000 is passed to readNString.
		target = new Node(DataUtils.readNString(bin, 100000));
		System.out.println("NL Server response target is " + target);

		// Replies go to the client's temporary key, which ends in 9.
		NodeLinkConversation respondOnConversation = new NodeLinkConversation(DataUtils.readInt(bin));
		REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
		
		// Clients below version 2 send no timestamp, so clock_skew keeps its default of 0.
		if (REMOTE_PROTOCOL_VERSION >= 2) {
			setRemoteClock(DataUtils.readLong(bin));
		}

		// Consecutive keys from a multiple of 10, so the keepalive key always ends in 1, which
		// NodeLinkOrphanPacketListener checks for.
		conversation = new NodeLinkConversation(nextSessionKey());
		conversationKeepalive = new NodeLinkConversation(conversation.key + 1);
		conversationAck = new NodeLinkConversation(conversation.key + 2);
		conversationResend = new NodeLinkConversation(conversation.key + 3);

		me.setConversationOpen(conversation);
		me.setConversationOpen(conversationKeepalive);
		me.setConversationOpen(conversationAck);
		me.setConversationOpen(conversationResend);

		// The reply mirrors the client's parse. It sends this JVM's static defaults, which equal
		// this link's own fields because they were copied at construction. The -1 is read and
		// discarded by the client.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeInt(bout, PROTOCOL_VERSION);
		DataUtils.writeLong(bout, System.currentTimeMillis()); // to guess clock skew
		DataUtils.writeInt(bout, DEFAULT_MAX_UNACKED_DATA);
		DataUtils.writeInt(bout, -1);
		DataUtils.writeInt(bout, DEFAULT_MAX_DATA_PER_WRITE);
		DataUtils.writeInt(bout, DEFAULT_BUFFER_SIZE);
		DataUtils.writeInt(bout, conversation.key);
		DataUtils.writeInt(bout, conversationKeepalive.key);
		DataUtils.writeInt(bout, conversationAck.key);
		DataUtils.writeInt(bout, conversationResend.key);
		
		// Opened with a time 15 s ahead of now. This happens only after the four session
		// conversations are already open.
		me.setConversationOpen(respondOnConversation, System.currentTimeMillis() + (1000 * 15));
		if (flowControlled) {
			// Handshake sends replace an INFINITE_TIMEOUT (0) with the 10 s default. In
			// flow-controlled mode the reply goes four times with 750 ms pauses, matching the
			// client's repeated OK_READY.
			me.sendToSpecific(bout.toByteArray(), target, respondOnConversation, timeoutInitial == NodeLink.INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			Thread.sleep(750);
			me.sendToSpecific(bout.toByteArray(), target, respondOnConversation, timeoutInitial == NodeLink.INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			Thread.sleep(750);
			me.sendToSpecific(bout.toByteArray(), target, respondOnConversation, timeoutInitial == NodeLink.INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
			Thread.sleep(750);
			me.sendToSpecific(bout.toByteArray(), target, respondOnConversation, timeoutInitial == NodeLink.INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
		} else {
			me.sendToSpecific(bout.toByteArray(), target, respondOnConversation, timeoutInitial == NodeLink.INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);
		}
		// Waits for the client's OK_READY. The packet's contents are not inspected, and a null
		// result after the timeout does not stop startup.
		me.nextPacketFromSpecific(respondOnConversation, timeoutInitial == NodeLink.INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial, null);
		me.setConversationClosed(respondOnConversation);

		stats.sessionStarted = System.currentTimeMillis();
		startStreams();
	}

	/**
	 * Combines network transit time with the real clock offset. For example, a local time of
	 * 10,000 and a remote timestamp of 9,800 give a skew of 200 ms.
	 */
	private void setRemoteClock(final long theirtime) {
		clock_skew = System.currentTimeMillis() - theirtime;
		if (VERBOSE_CLOCK_SKEW) {
			System.out.println("Clock skew is " + clock_skew + "ms");
		}
	}

	private byte[] getTimeBytes(final long t) {
		byte[] nowdat = new byte[8];
		ByteArrayUtils.writeLong(nowdat, 0, t);
		return nowdat;
	}

	/**
	 * Both overloads return their argument unchanged, so the no-argument forms pass null
	 * out-of-band names and data to every ordinary send.
	 */
	private String[] getStandardOobNames() {
		return getStandardOobNames(null);
	}

	private String[] getStandardOobNames(final String[] oobs) {
		return oobs;
	}

	private byte[][] getStandardOobDatas() {
		return getStandardOobDatas(null);
	}

	private byte[][] getStandardOobDatas(final byte[][] oobs) {
		return oobs;
	}

	Object ooblisteners_LOCK = new Object();

	/**
	 * Guarded by ooblisteners_LOCK for add, remove and dispatch.
	 */
	ArrayList ooblisteners = new ArrayList();

	PacketWriter pw;
	PacketReader pr;
	KeepaliveReader kr;
	KeepaliveWriter kw;
	AckReader ar;
	AckWriter aw;
	ResendReader rr;
	ResendWriter rw;
	PacketResender rp;

	public void addOutOfBandListener(final NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.add(l);
		}
	}

	public void removeOutOfBandListener(final NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.remove(l);
		}
	}

	/**
	 * Callbacks run while the lock is held, so another thread adding or removing a listener waits
	 * for dispatch to finish. An exception from one listener is printed and does not stop the
	 * others.
	 */
	public void outOfBandData(final String key, final byte[] data) {
		synchronized (ooblisteners_LOCK) {
			for (int i = 0; i < ooblisteners.size(); i++) {
				NodelinkOutOfBandListener listener = (NodelinkOutOfBandListener) ooblisteners.get(i);
				try {
					listener.outOfBandData(key, data);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}

	/**
	 * Retries until sent or the link is dead. Does nothing if the remote protocol version is below 2.
	 */
	public void sendOutOfBandData_Unecrypted(final String name, final byte[] data) throws Exception {
		// The payload is null and the name and data travel as out-of-band entries. Each attempt
		// uses timeout/5, and failures are retried until the send succeeds or the link dies.
		if (REMOTE_PROTOCOL_VERSION >= 2) {
			InfiniteLoop il2 = new InfiniteLoop();
			while (!dead) {
				il2.LOOP();
				try {
					me.sendToSpecific(null, target, conversation, timeout / retriesBeforeTimeout, this, getStandardOobNames(new String[] { name }), getStandardOobDatas(new byte[][] { data }));
					return;
				} catch (Exception x) {
				}
			}
		}
	}

	public InputStream getInputStream() {
		// The client constructor may replace this object before it returns, so only a reference
		// obtained after construction is the one the worker threads use.
		return bufin;
	}

	public OutputStream getOutputStream() {
		return bufout;
	}

	/**
	 * All nine threads run at maximum priority. This must be the last step of construction,
	 * because AckReader and PacketWriter copy writeRestrictor from the link when they are built.
	 */
	private void startStreams() {
		pr = new PacketReader(this);
		pr.setPriority(Thread.MAX_PRIORITY);
		pr.start();
		pw = new PacketWriter(this);
		pw.setPriority(Thread.MAX_PRIORITY);
		pw.start();
		kr = new KeepaliveReader(this);
		kr.setPriority(Thread.MAX_PRIORITY);
		kr.start();
		kw = new KeepaliveWriter(this);
		kw.setPriority(Thread.MAX_PRIORITY);
		kw.start();
		ar = new AckReader(this);
		ar.setPriority(Thread.MAX_PRIORITY);
		ar.start();
		aw = new AckWriter(this);
		aw.setPriority(Thread.MAX_PRIORITY);
		aw.start();
		rr = new ResendReader(this);
		rr.setPriority(Thread.MAX_PRIORITY);
		rr.start();
		rw = new ResendWriter(this);
		rw.setPriority(Thread.MAX_PRIORITY);
		rw.start();
		rp = new PacketResender(this);
		rp.setPriority(Thread.MAX_PRIORITY);
		rp.start();
	}

	/**
	 * Waits up to the full reconnect timeout for each keepalive. A packet's first long is either
	 * FINISHED or the remote written count (0 for a pure keepalive), and its second long is the
	 * remote send time, echoed back for RTT.
	 */
	static class KeepaliveReader extends Thread {
		final NodeLink owner;

		public KeepaliveReader(final NodeLink link) {
			owner = link;
			this.setName("KeepaliveReader");
		}

		@Override
		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			try {
				while (!owner.dead) {
					il.LOOP();
					if (VERBOSE_KEEPALIVE) {
						System.out.println("Keepalive received");
					}
					// A null result means nothing arrived for the whole reconnect timeout, which
					// ends the link.
					byte[] p = owner.me.nextPacketFromSpecific(owner.conversationKeepalive, owner.timeout, owner);
					if (p == null) {
						owner.channelDied();

					} else if (p.length > 0) {
						try {
							long status = ByteArrayUtils.readLong(p, 0);
							if (status == FINISHED) {
								owner.channelDied("The channel was terminated from the remote side", true);
							} else {
								// A packet shorter than 16 bytes throws here, and the empty catch
								// below ignores it.
								long rttEchoTime = ByteArrayUtils.readLong(p, 8);
								// an RTT_ECHO
								byte[] packet = new byte[10];
								// The echo returns the remote side's own timestamp on the ack
								// conversation, where its AckReader subtracts it from its current
								// time.
								ByteArrayUtils.writeShort(packet, 0, RTT_ECHO);
								ByteArrayUtils.writeLong(packet, 2, rttEchoTime);
								owner.acks.add(packet);
								
								if (VERBOSE_FYI) {
									System.out.println("[NL Keepalive] FYI received for " + status);
								}
								// The remote written total is passed to the input buffer.
								owner.bufin.fyi(status);
							}
						} catch (Exception x) {
						}
					}
					// Any arrival, including an empty packet, marks the link as up.
					owner.linkOK();
				}
			} catch (Throwable t) {
				t.printStackTrace();
				owner.channelDied("KeepaliveReader thread died " + t, true);
			}
		}
	}

	/**
	 * Polls every 100 ms. It sends when a keepalive is due, or earlier as an FYI when data is
	 * unvalidated, no resend is running and nothing has been written for FYI_WRITE_EVERY ms. For
	 * example, with written 5000, writtenValid 4000 and a last write 600 ms ago, it sends an FYI
	 * carrying 5000.
	 */
	static class KeepaliveWriter extends Thread {
		byte[] packet;

		final NodeLink owner;

		public KeepaliveWriter(final NodeLink link) {
			owner = link;
			packet = new byte[16];
			this.setName("KeepaliveWriter");
		}

		@Override
		public void run() {
			// Starting 100 ms in the past makes the first loop send at once.
			long nextKeepalive = System.currentTimeMillis() - 100;
			InfiniteLoop il = new InfiniteLoop();
			while (!owner.dead) {
				il.LOOP();
				try {
					long notvalidated = owner.written - owner.writtenValid;

					long T = System.currentTimeMillis();
					if (VERBOSE_KEEPALIVE) {
						System.out.println("Checking for keepalive (" + T + " > " + nextKeepalive + ")");
					}
					if (T > nextKeepalive || (!owner.amResending && notvalidated > 0 && T > owner.lastDataWritten + NodeLink.FYI_WRITE_EVERY)) {
						// send keepalive if due, or an FYI if data is waiting to be validated
						if (VERBOSE_KEEPALIVE) {
							System.out.println("Keepalive sent");
						}
						if (!owner.amResending && notvalidated > 0) {
							// there is something unvalidated, send an FYI
							if (VERBOSE_FYI) {
								System.out.println("[NL Keepalive] FYI sent for " + owner.written + " nv=" + notvalidated);
							}
							// The first long carries written for an FYI and 0 for a plain
							// keepalive. The receiver passes either value to its input buffer's
							// fyi.
							ByteArrayUtils.writeLong(packet, 0, owner.written);
						} else {
							if (VERBOSE_FYI) {
								// everything is validated, just keepalive
								System.out.println("[NL Keepalive] FYI sent for keepalive only (rs=" + owner.amResending + ") nv=" + notvalidated);
							}
							ByteArrayUtils.writeLong(packet, 0, 0);
						}
						ByteArrayUtils.writeLong(packet, 8, System.currentTimeMillis()); // echoed back for RTT
						owner.me.sendToSpecific(packet, owner.target, owner.conversationKeepalive, owner.timeout, owner, owner.getStandardOobNames(), owner.getStandardOobDatas(), true);
					}
					
					T = System.currentTimeMillis();
					// The next keepalive is due after 750 ms with flow control, otherwise after
					// 5000 ms.
					if (T > nextKeepalive) {
						if (owner.flow != null) {
							nextKeepalive = T + FLOW_RTT_ECHO_WRITE_EVERY;
						} else {
							nextKeepalive = T + KEEPALIVE_WRITE_EVERY;
						}
					}

					if (FIX_SYSTEM_CLOCK_CHANGES) {
						// A schedule more than 5000 ms from now in either direction means the
						// clock jumped, so a keepalive is sent on the next loop. For example, if
						// the clock moves back one hour, nextKeepalive is about T + 3,600,000 and
						// is reset to T.
						if (Math.abs(T - nextKeepalive) > KEEPALIVE_WRITE_EVERY) {
							nextKeepalive = T;
							System.out.println("System clock change, sending keepalive now");
						}
						// A clock moved backwards past the last write would hold off FYIs, so
						// lastDataWritten is pulled back to now.
						if (T < owner.lastDataWritten) {
							owner.lastDataWritten = T;
							System.out.println("System clock change, sending FYI now");
						}
					}

					Thread.sleep(100);
				} catch (Exception x) {
					// A keepalive send that fails, or any other exception in this loop, ends the
					// link.
					owner.channelDied();
				}
			}
		}
	}

	/**
	 * The request fields below are handed from ResendReader to PacketResender under this lock.
	 * resendPacketsEnd of -1 means replay everything from start, and any other value means patch
	 * [start, end).
	 */
	Object resendPackets_LOCK = new Object();

	boolean resendPackets = false;

	/**
	 * Set while the PacketResender is resending data.
	 */
	boolean amResending = false;

	/**
	 * The sender's id for the request. ResendReader uses it to drop duplicates.
	 */
	long resendPacketsClock = -1;

	long resendPacketsStart = -1;

	long resendPacketsEnd = -1;

	/**
	 * Resends data from the history when the remote side requests it, either
	 * everything from a given offset (restart) or a single range (hole patch).
	 */
	static class PacketResender extends Thread {
		OpenByteArrayOutputStream again;

		final NodeLink owner;

		public PacketResender(final NodeLink link) {
			owner = link;
			again = new OpenByteArrayOutputStream();
			this.setName("PacketResender");
		}

		@Override
		public void run() {
			// The resendPackets flag is read without the lock, then cleared and the request copied
			// under it, so a new request that lands during processing raises the flag again for
			// the next loop.
			try {
				InfiniteLoop il = new InfiniteLoop();
				long clock, start, end, dif;
				byte[] dat;
				while (!owner.dead) {
					il.LOOP();
					if (owner.resendPackets) {
						synchronized (owner.resendPackets_LOCK) {
							owner.amResending = true;
							owner.resendPackets = false;
							clock = owner.resendPacketsClock;
							start = owner.resendPacketsStart;
							end = owner.resendPacketsEnd;
						}

						if (end == -1) {
							long resendT = System.currentTimeMillis();
							// restart everything
							synchronized (owner.write_LOCK) {
								// Holding write_LOCK stops PacketWriter from sending or appending
								// while history is replayed, so the resent bytes are not
								// interleaved with new ones.
								synchronized (owner.history_LOCK) {
									if (VERBOSE_RESEND) {
										System.out.println("[NL Resender] Resend restart request " + clock + ", data from " + start);
									}

									if (VERBOSE_RESEND) {
										try {
											((IndentingPrintStream) System.out).setIndent(true);
										} catch (Exception x) {
										}
									}

									boolean firstSend = true;
									boolean sending = false;
									boolean reset = false;
									// Looks for the history packet whose header offset equals
									// start exactly. A start inside a packet matches nothing.
									for (int i = 0; i < owner.history.size(); i++) {
										// A newer request aborts this replay. The flag stays set,
										// so the next outer iteration serves that request.
										if (owner.resendPackets) {
											// a new request arrived, start over
											reset = true;
											break;
										}
										dat = (byte[]) owner.history.get(i);

										// look for the beginning
										if (!sending) {
											long begins = ByteArrayUtils.readLong(dat, 0);
											if (begins == start) {
												if (VERBOSE_RESEND) {
													System.out.println("[NL Resender] Found beginning (" + begins + ") OK in history, resending data now...");
												}
												sending = true;
											}
										}

										if (sending) {
											// resend
											InfiniteLoop il2 = new InfiniteLoop();
											while (!owner.dead) {
												il2.LOOP();
												try {
													if (firstSend) {
														// The first resend waits half the RTT, clamped to
														// 100–3000 ms. An RTT of 500 gives 250, 40 gives
														// 100, and 10000 gives 3000.
														long toSleep = Math.max(Math.min(owner.latestRTT / 2, 3000), 100);
														if (VERBOSE_PACKET_SEND_RESEND) {
															System.out.println("[NL Resender] sleeping " + toSleep + " to clear buffer");
														}
														Thread.sleep(toSleep);
													}

													// The first packet bypasses flow control, and every
													// later one is throttled.
													if (owner.flow != null && !firstSend) {
														owner.flow.flowControl(dat.length);
													}
													// Restamps the send time so the ACK's echoed time
													// measures this send.
													owner.updateTimeInPacket(dat);

													if (VERBOSE_PACKET_SEND_RESEND) {
														System.out.println("[NL Resender] (Re)Sending " + ByteArrayUtils.readLong(dat, 0) + " (" + dat.length + " b)...");
													}
													owner.me.sendToSpecific(dat, owner.target, owner.conversation, owner.timeout / owner.retriesBeforeTimeout, owner, owner.getStandardOobNames(),
															owner.getStandardOobDatas());
													if (firstSend) {
														Thread.sleep(50);
													}
													break;
												} catch (Exception x) {
													continue;
												}
											}
											firstSend = false;
										}
									}

									// No match can mean the remote side already holds everything
									// (writtenValid equals start), that it asks for data already
									// validated and trimmed (writtenValid beyond start), or that
									// the offset is missing.
									if (reset) {
										if (VERBOSE_RESEND) {
											System.out.println("[NL Resender] Exiting current resend and resetting");
										}
									} else if (!sending) {
										if (owner.writtenValid == start) {
											if (VERBOSE_RESEND) {
												System.out.println("[NL Resender] No data to send (they have received all the data we have ever sent)");
											}
										} else if (owner.writtenValid > start) {
											if (VERBOSE_RESEND) {
												System.out.println("[NL Resender] Request for resend when remote side has already ACKed beyond this point (discarding)");
											}
										} else {
											if (VERBOSE_RESEND) {
												System.out.println("[NL Resender] *** ERROR: Couldn't find beginning of data");
											}
										}
									} else {
										resendT = System.currentTimeMillis() - resendT;
										if (VERBOSE_RESEND) {
											System.out.println("[NL Resender] Resent data, took " + resendT + "ms");
										}
									}

									if (VERBOSE_RESEND) {
										try {
											((IndentingPrintStream) System.out).setIndent(false);
										} catch (Exception x) {
										}
									}
								}
							}
						}

						else {
							// patch a single hole
							synchronized (owner.write_LOCK) {
								// Builds one packet with header [start][time] followed by the
								// bytes [start, end) gathered from every history entry that
								// overlaps them. For example, with an entry covering 1000–1500 and
								// a request for 1200–1400, dif is 200 and roffset is 100, so it
								// copies 200 bytes from index 216, which are exactly bytes
								// 1200–1400.
								synchronized (owner.history_LOCK) {
									if (VERBOSE_RESEND) {
										System.out.println("[NL Resender] Resend patch request " + clock + ", data from " + start + " to " + end + " (history ACKed and discarded beyond " + owner.writtenValid
												+ ")");
									}

									again.reset();

									try {
										DataUtils.writeLong(again, start);

										long T = System.currentTimeMillis();
										if (owner.flow != null) {
											owner.flow.packetSent(T);
										}
										DataUtils.writeLong(again, T);

									} catch (IOException x) {
										x.printStackTrace();
									}

									for (int i = 0; i < owner.history.size(); i++) {

										dat = (byte[]) owner.history.get(i);
										long hstart = ByteArrayUtils.readLong(dat, 0);
										long hlen = dat.length - 16;
										long hend = hstart + hlen;

										// Entries ending at or before start are skipped. The loop
										// stops at the first entry that begins at or after end,
										// which relies on history being in offset order.
										if (hend > start) {
											if (hstart >= end) {
												break;
											} else if (hstart < start) {
												dif = start - hstart;
												if (hend <= end) {
													again.write(dat, (int) (16 + dif), (int) (hlen - dif));
												} else if (hend > end) {
													long roffset = hend - end;
													again.write(dat, (int) (16 + dif), (int) (hlen - dif - roffset));
												}
											} else if (hstart >= start) {
												if (hend <= end) {
													again.write(dat, 16, (int) hlen);
												} else if (hend > end) {
													long roffset = hend - end;
													again.write(dat, 16, (int) (hlen - roffset));
												}
											}
										}
									}

									System.out.println("[NL Resender] (Re)Sending Patch " + start + " to " + end + " (actual length sent = " + (again.size() - 16) + " vs " + (end - start) + ")");
									// A short patch is reported, but what was gathered is still
									// sent.
									if (again.size() - 16 != end - start) {
										System.out.println("**** NL Resender couldn't get data to resend: [NL Resender] Sending patch " + start + " to " + end + " (actual length sent = " + (again.size() - 16)
												+ " vs " + (end - start) + ")");
									}
									InfiniteLoop il2 = new InfiniteLoop();
									while (!owner.dead) {
										il2.LOOP();
										try {
											dat = again.toByteArray();

											if (owner.flow != null) {
												owner.flow.flowControl(dat.length);
											}
											owner.updateTimeInPacket(dat);

											if (VERBOSE_PACKET_SEND_RESEND) {
												System.out.println("[NL Resender] (Re)Sending patch " + ByteArrayUtils.readLong(dat, 0) + " (" + dat.length + " b)...");
											}
											owner.me.sendToSpecific(dat, owner.target, owner.conversation, owner.timeout / owner.retriesBeforeTimeout, owner, owner.getStandardOobNames(),
													owner.getStandardOobDatas());

											break;
										} catch (Exception x) {
											continue;
										}
									}
								}
							}
						}
					} // resendpackets

					else {
						try {
							// With no request pending, the thread polls the flag every 10 ms.
							Thread.sleep(10);
						} catch (Exception x) {
						}
					}

					// Cleared after every iteration, so KeepaliveWriter's FYI rule resumes once a
					// replay ends.
					owner.amResending = false;
				}
			} catch (OutOfMemoryError x) {
				// Running out of memory ends only this thread. The link stays alive without a
				// resender.
				System.out.println("NL out of memory in PResender");
			}
		}
	}

	/**
	 * Holds the start offset of the latest accepted resend request.
	 */
	long blockAllSendsUntilAckedBeyond = -1;

	static class ResendReader extends Thread {
		Cache seen;

		LinkedList history;

		final NodeLink owner;

		public ResendReader(final NodeLink link) {
			owner = link;
			// Remembers up to 500 request clocks. A request carrying a clock already in the cache
			// is skipped.
			seen = new Cache(500); // recently seen resend clocks
			history = link.history;
			this.setName("ResendReader");
		}

		@Override
		public void run() {
			try {
				InfiniteLoop il = new InfiniteLoop();
				while (!owner.dead) {
					il.LOOP();
					// Requests are 24 bytes: [clock][start][end]. A null result is just an idle
					// poll, because keepalives track link liveness.
					byte[] p = owner.me.nextPacketFromSpecific(owner.conversationResend, owner.timeout / owner.retriesBeforeTimeout, owner);
					if (p == null) {
						// nothing arrived, wait for the next packet
					} else {
						owner.linkOK();

						Long clock = new Long(ByteArrayUtils.readLong(p, 0));
						long start = ByteArrayUtils.readLong(p, 8);

						// ignore duplicate resend requests
						if (seen.getFromCache(clock) != null) {
							if (VERBOSE_RESEND) {
								System.out.println("[NL Resend Reader] Disregarding resend request for " + start + " since seen " + clock + " before");
							}
							continue;
						}

						if (VERBOSE_RESEND) {
							System.out.println("[NL Resend Reader] Accepting new resend request for " + start + " c=" + clock);
						}

						// This is set only for requests that pass the duplicate check.
						owner.blockAllSendsUntilAckedBeyond = start;
						seen.addToCache(clock, clock);

						long end = ByteArrayUtils.readLong(p, 16);

						// The flow controller is told whether the loss showed up during a resend
						// or during normal sending.
						if (owner.flow != null) {
							if (owner.amResending) {
								owner.flow.packetLossDuringResendDetected(start);
							} else {
								owner.flow.packetLossDetected(start);
							}
						}

						// tell PacketResender to go
						synchronized (owner.resendPackets_LOCK) {
							owner.resendPacketsClock = clock;
							owner.resendPacketsEnd = end;
							owner.resendPacketsStart = start;
							owner.resendPackets = true;
						}
					}
				}
			} catch (OutOfMemoryError x) {
				System.out.println("NL out of memory in RReader");
			}
		}
	}

	/**
	 * Blocks on the resends queue and sends each request on the resend conversation, retrying
	 * until it succeeds or the link dies. An interrupt or an IO error from the queue yields null,
	 * and the loop checks dead again.
	 */
	static class ResendWriter extends Thread {
		final NodeLink owner;

		public ResendWriter(final NodeLink link) {
			owner = link;
			this.setName("ResendWriter");
		}

		@Override
		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!owner.dead) {
				il.LOOP();
				byte[] pdat = null;
				try {
					pdat = (byte[]) owner.resends.next();
				} catch (InterruptedException x) {
				} catch (IOException x) {
				}
				if (pdat != null) {
					InfiniteLoop il2 = new InfiniteLoop();
					while (!owner.dead) {
						il2.LOOP();
						try {
							owner.me.sendToSpecific(pdat, owner.target, owner.conversationResend, owner.timeout / owner.retriesBeforeTimeout, owner, owner.getStandardOobNames(), owner.getStandardOobDatas());
							break;
						} catch (Exception x) {
						}
					}
				}
			}
		}
	}

	/**
	 * Works like ResendWriter but for the ack queue. A failed send waits 250 ms before retrying,
	 * and any exception from next, including an index error, counts as nothing to send.
	 */
	static class AckWriter extends Thread {
		final NodeLink owner;

		public AckWriter(final NodeLink link) {
			owner = link;
			this.setName("AckWriter");
			this.setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			while (!owner.dead) {
				byte[] pdat = null;
				try {
					pdat = (byte[]) owner.acks.next();
				} catch (InterruptedException x) {
				} catch (IOException x) {
				} catch (IndexOutOfBoundsException x) {
				}
				if (pdat != null) {
					InfiniteLoop il2 = new InfiniteLoop();
					while (!owner.dead) {
						il2.LOOP();
						try {
							if (VERBOSE_ACKS) {
								System.out.println("Sending ACK");
							}
							owner.me.sendToSpecific(pdat, owner.target, owner.conversationAck, owner.timeout / owner.retriesBeforeTimeout, owner, owner.getStandardOobNames(), owner.getStandardOobDatas());
							break;
						} catch (Exception x) {
							System.out.println("ACK FAILED! retrying...");
							try {
								Thread.sleep(250);
							} catch (Throwable t) {
							}
						}
					}
					// During this 20 ms pause PacketReader keeps replacing the queued ACK, so a
					// burst of packets is answered by their latest ACK.
					try {
						Thread.sleep(20);
					} catch (Throwable t) {
					}
				}
			}
		}
	}

	/**
	 * Starts at 100 ms. AckReader updates it from RTT echoes and data ACKs, and PacketResender
	 * uses it to size its first pause.
	 */
	long latestRTT = 100;

	public long getLatestRTT() {
		return latestRTT;
	}

	/**
	 * Both packet types carry a time this side sent earlier, and RTT is the current time minus
	 * that echoed time. A data ACK holds [type][received][receivedValid][echoed time].
	 */
	static class AckReader extends Thread {
		LinkedList history;

		UnqueuedSemaphore writeRestrictor;

		final NodeLink owner;

		public AckReader(final NodeLink link) {
			owner = link;
			history = link.history;
			writeRestrictor = link.writeRestrictor;
			this.setName("AckReader");
			this.setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run() {
			while (!owner.dead) {
				// Uses the same short poll as the other readers. Any packet counts as a sign of
				// life.
				byte[] p = owner.me.nextPacketFromSpecific(owner.conversationAck, owner.timeout / owner.retriesBeforeTimeout, owner);
				if (p == null) {
					// nothing arrived
				} else {
					owner.linkOK();
					short type = ByteArrayUtils.readShort(p, 0);
					if (type == RTT_ECHO) {
						long mytime = ByteArrayUtils.readLong(p, 2);
						long newRTT = System.currentTimeMillis() - mytime; // they reflected my time back
						if (NodeLink.VERBOSE_RTT) {
							System.out.println("[NL RTT Echo] RTT=" + owner.latestRTT + " >> " + newRTT + " (side=" + hashCode() + ")");
						}
						owner.latestRTT = newRTT;
					}
					else
					{
						long ack = ByteArrayUtils.readLong(p, 2);
						long ackHistory = ByteArrayUtils.readLong(p, 10);
						long time = ByteArrayUtils.readLong(p, 18);
						long rtt = System.currentTimeMillis() - time;
						owner.latestRTT = rtt;

						if (owner.flow != null) {
							owner.flow.ackReceived(time);
						}

						long showRtt;
						if (owner.flow != null) {
							showRtt = owner.flow.rttMeasured(rtt);
						} else {
							showRtt = rtt;
						}

						// Only a larger ACK count releases permits: with writtenAcked 10000 and an
						// ack of 14000, 4000 permits are released. Stale or duplicate ACKs change
						// nothing further, including writtenValid and history.
						if (ack > owner.writtenAcked) {
							writeRestrictor.release((int) (ack - owner.writtenAcked));
							owner.writtenAcked = ack;

							// -1 for the valid count skips the update to writtenValid and the
							// history trimming.
							if (ackHistory != -1) {
								owner.writtenValid = Math.max(owner.writtenValid, ackHistory);

								// shrink history
								synchronized (owner.history_LOCK) {

									// Only a prefix of history is removed. The loop stops at the
									// first packet the test keeps, so the rest stays in offset
									// order for the resender.
									InfiniteLoop il2 = new InfiniteLoop();
									while (history.size() > 0)
									{
										il2.LOOP();
										byte[] dat = (byte[]) history.getFirst();
										long offset = ByteArrayUtils.readLong(dat, 0);

										if (offset + dat.length - 8 >= ackHistory) {
											break; // leave for next time
										}

										// already ACKED
										history.removeFirst();
									}
									if (VERBOSE_UNACKED_HISTORY) {
										System.out.println("History shrunk to " + history.size() + " / " + owner.historySizeBytes());
									}
								}

								if (INFO_FEED != null) {
									long notacked = owner.maxUnackedData - writeRestrictor.getCurrent();
									long notvalidated = owner.written - owner.writtenValid;
									INFO_FEED.updateBytesWrittenButUnacked(notacked);
									INFO_FEED.updateBytesWrittenButNotContinuouslyValid(notacked - notvalidated);
									INFO_FEED.updateRTT(showRtt);
									INFO_FEED.updateHoleyBufferSize(Double.NaN);
									INFO_FEED.updateFlowRate(Double.NaN);
									INFO_FEED.addMarker(Double.NaN);
								}
							}
						}
					}
				}
			}
		}
	}

	static class PacketReader extends Thread {
		// different clock to resend packet clock!
		long restart_clock = 10000000000L;

		/**
		 * The link's shared history list. This reader does not use it in the loop below.
		 */
		LinkedList history;

		final NodeLink owner;

		public PacketReader(final NodeLink link) {
			owner = link;
			history = link.history;
			this.setName("PacketReader");
		}

		@Override
		public void run() {
			while (!owner.dead) {
				// A null result means no data within timeout/5 and is not an error.
				byte[] p = owner.me.nextPacketFromSpecific(owner.conversation, owner.timeout / owner.retriesBeforeTimeout, owner);

				boolean doResend;
				// requestResend is set by linkOK when the link recovers. Consuming it here asks
				// the remote side to replay everything after the last byte received. The clock is
				// incremented so each request passes the remote side's duplicate filter.
				synchronized (owner.linkstatus_LOCK) {
					doResend = owner.requestResend;
					owner.requestResend = false;
				}
				if (doResend) {
					owner.requestRestart("New link, requesting resend in case all data was sent but we are missing end of data", restart_clock++, owner.received);
				}

				if (p == null) {
					// no ACK on timeout
				} else {
					owner.linkOK();
					long begins = ByteArrayUtils.readLong(p, 0);
					long time = ByteArrayUtils.readLong(p, 8);
					// Strips the 16-byte header [offset][send time]. The payload goes to the holey
					// buffer at its offset.
					byte[] dat = new byte[p.length - 16];
					System.arraycopy(p, 16, dat, 0, dat.length);

					long ackValid = owner.bufin.addData(dat, begins);

					if (INFO_FEED != null) {
						INFO_FEED.updateBytesWrittenButUnacked(Double.NaN);
						INFO_FEED.updateBytesWrittenButNotContinuouslyValid(Double.NaN);
						INFO_FEED.updateRTT(Double.NaN);
						INFO_FEED.updateHoleyBufferSize(owner.bufin.getSize());
						INFO_FEED.updateFlowRate(Double.NaN);
						INFO_FEED.addMarker(Double.NaN);
					}

					// Both totals use max, so a resent or reordered packet never moves them
					// backwards.
					owner.received = Math.max(owner.received, begins + dat.length);
					owner.receivedValid = Math.max(owner.receivedValid, ackValid);

					byte[] ack = new byte[26];
					ByteArrayUtils.writeShort(ack, 0, ACK_DATA);
					ByteArrayUtils.writeLong(ack, 2, owner.received);
					ByteArrayUtils.writeLong(ack, 10, owner.receivedValid);
					// Echoing the sender's stamp lets its AckReader measure RTT for this packet.
					ByteArrayUtils.writeLong(ack, 18, time); // echo back time, only sent with ACKs
					if (VERBOSE_ACKS) {
						System.out.println("[NL Packet Reader] Sending ACK for recv=" + owner.received + " / valid=" + owner.receivedValid);
					}
					// only the latest ACK matters
					if (owner.acks.size() > 0) {
						owner.acks.clear();
					}
					owner.acks.add(ack);
					owner.lastAck = owner.received;
				}
			}
		}
	}

	Object clock_LOCK = new Object();

	long restart_clock = 1000000000000L;

	/**
	 * An end of -1 marks a restart: the remote resender replays every history packet from the one
	 * starting at fromHere.
	 */
	void requestRestart(final String reason, final long clock, final long fromHere) {
		byte[] from = new byte[8 + 8 + 8]; // clock, start of data, end of data
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, fromHere);
		ByteArrayUtils.writeLong(from, 16, -1);
		if (VERBOSE_RESEND) {
			System.out.println("[NL Resend Writer] Requesting restart from " + fromHere + " c=" + clock);
		}
		resends.add(from);
	}

	/**
	 * A finite end asks the remote side for one gathered packet covering [start, end).
	 */
	void requestHolePatch(final long clock, final long start, final long end) {
		byte[] from = new byte[8 + 8 + 8]; // clock, start of data, end of data
		ByteArrayUtils.writeLong(from, 0, clock);
		ByteArrayUtils.writeLong(from, 8, start);
		ByteArrayUtils.writeLong(from, 16, end);
		resends.add(from);
	}

	/**
	 * KeepaliveWriter compares it with the current time to decide when an FYI is due.
	 */
	long lastDataWritten = System.currentTimeMillis();

	/**
	 * Writes the current time into the packet header, does not send
	 */
	private void updateTimeInPacket(final byte[] tagged) {
		// Every normal and resent packet passes through here, so lastDataWritten tracks any send
		// and the flow controller hears of each one.
		lastDataWritten = System.currentTimeMillis();
		long time = System.currentTimeMillis();
		if (flow != null) {
			flow.packetSent(time);
		}
		ByteArrayUtils.writeLong(tagged, 8, time);
	}

	/**
	 * Called only from the single PacketWriter thread, which is also the only place written
	 * advances.
	 */
	private void writeDataPacket(final byte[] p, final boolean mustAcquire) throws InterruptedException {
		long t = System.currentTimeMillis();
		if (mustAcquire) {
			// When acquire returns true, the flow controller is told the write was restricted, and
			// a wait of more than 10 ms is logged.
			if (this.writeRestrictor.acquire(p.length, false)) {
				if (flow != null) {
					flow.writeWasRestricted();
				}

				t = System.currentTimeMillis() - t;
				if (VERBOSE_WRITE_RESTRICTOR_CHOKING && t > 10) {
					System.out.println("Write restrictor choking - " + t + "ms ");
				}
			}
		}

		// header: data offset, send time
		byte[] tagged = new byte[p.length + 8 + 8];
		// The header offset is the written total before this packet, so consecutive packets have
		// contiguous ranges.
		System.arraycopy(p, 0, tagged, 16, p.length);
		ByteArrayUtils.writeLong(tagged, 0, written);
		InfiniteLoop il;

		synchronized (write_LOCK) {
			il = new InfiniteLoop();
			// A send that throws calls channelDied, which sets dead and ends the loop after the
			// first failure.
			while (!dead) {
				il.LOOP();
				try {
					if (flow != null) {
						flow.flowControl(tagged.length);
					}
					updateTimeInPacket(tagged);

					if (VERBOSE_PACKET_SEND_NORMAL) {
						System.out.println("[NL Normal] Sending " + ByteArrayUtils.readLong(tagged, 0) + " (" + tagged.length + " b)...");
					}
					me.sendToSpecific(tagged, target, conversation, timeout / retriesBeforeTimeout, this, getStandardOobNames(), getStandardOobDatas());
					if (INFO_FEED != null) {
						long notacked = maxUnackedData - writeRestrictor.getCurrent();
						long notvalidated = written - writtenValid;
						INFO_FEED.updateBytesWrittenButUnacked(notacked);
						INFO_FEED.updateBytesWrittenButNotContinuouslyValid(notvalidated - notacked);
						INFO_FEED.updateRTT(Double.NaN);
						INFO_FEED.updateHoleyBufferSize(Double.NaN);
						if (flow != null) {
							INFO_FEED.updateFlowRate(flow.getRateKbPerSec());
						} else {
							INFO_FEED.updateFlowRate(0d);
						}
						INFO_FEED.addMarker(Double.NaN);
					}
					break;
				} catch (Exception x) {
					x.printStackTrace();
					channelDied();
				}
			}

			// The packet is appended inside write_LOCK, after the send, so history order always
			// matches offset order.
			synchronized (history_LOCK) {
				history.add(tagged);
				if (VERBOSE_UNACKED_HISTORY) {
					System.out.println("History grew to " + history.size() + " / " + historySizeBytes());
				}
			}
			// For example, three payloads of 1250 bytes bring written to 3750, which becomes the
			// next header offset.
			written += p.length;
		}
	}

	static class PacketWriter extends Thread {
		UnqueuedSemaphore writeRestrictor;

		final NodeLink owner;

		public PacketWriter(final NodeLink link) {
			owner = link;
			writeRestrictor = link.writeRestrictor;
			this.setName("PacketWriter");
		}

		@Override
		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!owner.dead) {
				il.LOOP();

				try {
					// get next block
					byte[] p;
					// Chunks are at most 1250 bytes and within the flow controller's limit when
					// flow control is on, otherwise up to maxDataPerWrite.
					if (owner.flow != null) {
						p = owner.bufout.fetchBytes(Math.min(DEFAULT_MAX_FLOW_CONTROLLED_PACKET_SIZE, owner.flow.getMaxDataPerWrite()));
					} else {
						p = owner.bufout.fetchBytes(owner.maxDataPerWrite);
					}
					
					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - p " + p);
						System.out.println("DELETEME - plen " + (p.length));
						System.out.println("DELETEME - bufout " + owner.bufout);
					}

					// Exceptions, such as a closed output buffer, are ignored, and the loop checks
					// dead again.
					owner.writeDataPacket(p, true);
				} catch (Exception x) {
				}
			}
		}
	}

	public boolean wasGracefullyTerminated() {
		return gracefullyTerminated;
	}

	/**
	 * Used for failures and timeouts, so the link is marked as not gracefully terminated.
	 */
	private void channelDied() {
		channelDied("The channel died and could not reconnect in the allotted time", false);
	}

	private void channelDied(final String msg, final boolean terminatedGracefully) {
		// Only the first caller gets past this block. Later callers, including a tandem link
		// calling back, return at once.
		synchronized (dead_LOCK) {
			if (dead) {
				return;
			}
			dead = true;
		}

		gracefullyTerminated = terminatedGracefully;

		try {
			byte[] dat = new byte[8];
			ByteArrayUtils.writeLong(dat, 0, FINISHED);
			// A best-effort FINISHED on the keepalive conversation with a timeout of 1, so the
			// remote KeepaliveReader can shut its side down.
			me.sendToSpecific(dat, target, conversationKeepalive, 1, this, getStandardOobNames(), getStandardOobDatas());
		} catch (Throwable t) {
		} // just try to notify target

		// Closing both buffers with an IOException carrying the message passes the reason to
		// application threads reading or writing the streams.
		bufin.setClosed(new IOException(msg));
		bufout.setClosed(new IOException(msg));

		try {
			pr.interrupt();
		} catch (Throwable t) {
		}
		try {
			pw.interrupt();
		} catch (Throwable t) {
		}
		try {
			kw.interrupt();
		} catch (Throwable t) {
		}
		try {
			kr.interrupt();
		} catch (Throwable t) {
		}
		try {
			ar.interrupt();
		} catch (Throwable t) {
		}
		try {
			aw.interrupt();
		} catch (Throwable t) {
		}
		try {
			rr.interrupt();
		} catch (Throwable t) {
		}
		try {
			rw.interrupt();
		} catch (Throwable t) {
		}

		try {
			// The list is replaced rather than cleared, so the old one can be released.
			history = new LinkedList(); // help gc
			writeRestrictor = null;
		} catch (Throwable t) {
		}

		me.setConversationClosed(conversation);
		me.setConversationClosed(conversationKeepalive);
		me.setConversationClosed(conversationAck);
		me.setConversationClosed(conversationResend);

		System.out.println("Channel " + me + "/" + target + " (" + conversation.key + ") died (" + ((me.isSingleUse()) ? "terminating node" : "ignoring node") + ") - " + msg);
		new Exception("Channel " + me + "/" + target + " (" + conversation.key + ") died").printStackTrace(System.out);

		// The tandem link is stopped and listeners are told the link is dead while linkstatus_LOCK
		// is held, the same lock addLinkStatusListener uses.
		synchronized (linkstatus_LOCK) {
			try {
				if (terminateInTandem != null) {
					terminateInTandem.stop();
				}
			} catch (Exception x) {
			}
			for (int i = 0; i < linkListeners.size(); i++) {
				NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
				l.linkDead(msg);
			}
		}

		// Single-use nodes also shut down their transports, 6 seconds later on a separate thread.
		if (me.isSingleUse()) {
			// shut down the node's transports as well
			new ShutdownSoonThread(this, me).start();
		}
	}

	static class ShutdownSoonThread extends Thread {
		Node node;
		final NodeLink owner;

		public ShutdownSoonThread(final NodeLink link, final Node node) {
			owner = link;
			this.node = node;
		}

		@Override
		public void run() {
			// sleep to allow data to be flushed out of underlying socket impl
			try {
				// Transport shutdown waits 6 seconds.
				Thread.sleep(6000);
			} catch (Exception x) {
			}
			node.shutdownTransports();
		}
	}

	ArrayList linkListeners = new ArrayList();

	/**
	 * The new listener is told the current state at once: linkDead with an empty message if dead,
	 * otherwise linkOK or linkDown. Exceptions from these calls are swallowed.
	 */
	public void addLinkStatusListener(final NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.add(l);
			try {
				if (dead) {
					l.linkDead("");
				} else if (linkOK) {
					l.linkOK();
				} else {
					l.linkDown(new Throwable(""));
				}
			} catch (Throwable t) {
			}
		}
	}

	public void removeLinkStatusListener(final NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.remove(l);
		}
	}

	/**
	 * Sums each history entry's length minus 8 and is used only in verbose log lines.
	 */
	private int historySizeBytes() {
		synchronized (history_LOCK) {
			int n = 0;
			for (int i = 0; i < history.size(); i++) {
				n += ((byte[]) history.get(i)).length - 8;
			}
			return n;
		}
	}

	Object linkstatus_LOCK = new Object();

	/**
	 * Raised on each down-to-OK transition and consumed by PacketReader, which then asks for a
	 * restart from its received count.
	 */
	boolean requestResend = false;

	boolean linkOK = true;

	long linkLastDown = 0;

	/**
	 * Called by the transport layer. Only the first report after the link was OK counts and
	 * increments diedTimes. Listeners are skipped once the link is dead.
	 */
	public void linkDown(final Throwable reason) {
		synchronized (linkstatus_LOCK) {
			if (linkOK) {
				linkOK = false;
				System.out.println(new Date() + ": " + me + " LINK WENT DOWN (" + reason + ")");
				stats.diedTimes++;
				linkLastDown = System.currentTimeMillis();
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						l.linkDown(reason);
					}
				}
			}
		}
	}

	/**
	 * Called by the transport and by every reader on each received packet. Only a down-to-OK
	 * transition logs, raises requestResend and notifies listeners.
	 */
	public void linkOK() {
		synchronized (linkstatus_LOCK) {
			if (!linkOK) {
				linkOK = true;
				System.out.println(new Date() + ": " + me + " LINK OK");
				requestResend = true;
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						l.linkOK();
					}
				}
			}
		}
	}

	public boolean isAlive() {
		return !dead;
	}

	public void stop() {
		// Marks the termination as graceful and sends FINISHED to the remote side.
		channelDied("The channel was terminated from this side", true);
	}

	@Override
	public String toString() {
		if (amclient) {
			// as client
			return "NodeLink (" + me + "->-" + target + " / " + conversation + ")";
		} else {
			// as server
			return "NodeLink (" + me + "-<-" + target + " / " + conversation + ")";
		}
	}

	static class NodeLinkOrphanPacketListener implements OrphanPacketListener {
		@Override
		public void processOrphanPacket(final byte[] pdat, final int conv, final Node fromNode, final Node receivedBy) {
			// Handles packets arriving on conversations that are not open. Only keys ending in 1,
			// which are keepalive keys, get a FINISHED reply, so a remote link whose partner is
			// gone shuts itself down. Other orphans are dropped.
			NodeLinkConversation conversation = new NodeLinkConversation(conv);

			// if its a keepalive conversation, tell them!
			if (conversation.key % 10 == 1) {
				System.out.println("Responding to orhpaned conversation " + fromNode + " (" + conversation.OBJKEY + ") with FINISHED");
				byte[] dat = new byte[8];
				ByteArrayUtils.writeLong(dat, 0, FINISHED);
				try {
					receivedBy.sendToSpecific(dat, fromNode, conversation, 1);
				} catch (Exception x) {
				}
			}
		}

		@Override
		public long getMaxRegularityInMs() {
			return 1000;
		}

	}

	/**
	 * Counts bytes buffered in the output stream that PacketWriter has not fetched yet.
	 */
	public int estimatedBufferSize() {
		return bufout.size();
	}

	/**
	 * Waits until the output buffer has been cleared and the far side has acknowledged every byte
	 * sent, or the timeout passes.
	 */
	public void flushAllBuffers(final int timeoutMS) throws InterruptedException {
		// Both phases share one deadline. For example, with 5000 ms, if clearing the buffer takes
		// 3000 ms, validation is polled every 10 ms for up to 2000 ms more. The method returns
		// quietly on timeout or death, so callers must check the counters themselves.
		long until = SafeClock.currentTimeMillis() + timeoutMS;
		bufout.waitUntilCleared(timeoutMS);
		while (writtenValid < written && !dead && SafeClock.currentTimeMillis() < until) {
			Thread.sleep(10);
		}
	}

}
