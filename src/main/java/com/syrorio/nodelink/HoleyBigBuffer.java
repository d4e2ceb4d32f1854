package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.ObjectPool;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
HoleyBigBuffer -- a buffer which can contain holes in the data it
contains. A receiver can request a patch to the data with a simple
from--to pair, or a restart from a given position.
*/
public class HoleyBigBuffer extends InputStream    {
	public static final int INFINITE_BUF = -1;
	public static final int DEFAULT_BUF = 400000;

	public HoleyBigBuffer(NodeLink h) {
		mynl = h;
	}

	public HoleyBigBuffer(NodeLink h, int buf) {
		mynl = h;
		max_buf = buf;
	}

	/**
	 * Retries until no exception is thrown. The size runs from the start of the valids to the end
	 * of holes and valids, so holes are counted.
	 */
	public long getSize() {
		while (true) {
			try {
				return getLengthOfAll();
			}
			catch (Exception e) {
			}
		}
	}

	Object LOCK = new Object();
	LinkedList valids = new LinkedList();
	LinkedList holes = new LinkedList();

	long oldRestartPoint = 0;

	Span restartSpan = null;

	LinkedList datas = new LinkedList();
	int validLength = 0;
	byte [] dataBuf = new byte[0];
	int dataPtr = 0;
	boolean isClosed = false;
	IOException fatalerror = null;

	long startingPoint = 0;
	long byteCount = 0;

	private long getLengthOfValids() {
		if (valids.isEmpty()) return 0;
		return getEndOfValids() - getStartOfValids();
	}

	private long getLengthOfAll() {
		return getEndOfAll() - getStartOfValids();
	}

	private long getStartOfValids() {
		if (valids.isEmpty()) {
			return startingPoint;
		}
		else {
			return ((Span) valids.getFirst()).start;
		}
	}

	private long getEndOfValids() {
		if (valids.isEmpty()) {
			return startingPoint;
		}
		else {
			return ((Span) valids.getLast()).end;
		}
	}

	private long getStartOfAll() {
		return Math.min(getStartOfValids(), getStartOfHoles());
	}

	private long getEndOfAll() {
		return Math.max(getEndOfValids(), getEndOfHoles());
	}

	private long getStartOfHoles() {
		if (holes.isEmpty()) {
			return startingPoint;
		}
		else {
			return ((Span) holes.getFirst()).start;
		}
	}

	private long getEndOfHoles() {
		if (holes.isEmpty()) {
			return startingPoint;
		}
		else {
			return ((Span) holes.getLast()).end;
		}
	}

	private long getValidSoFar() {
		return startingPoint + getValidLength();
	}

	private long getValidLength() {
		if (valids.isEmpty()) {
			return 0;
		}
		else if (holes.isEmpty()) {
			Span start = (Span) valids.getFirst();
			Span end = (Span) valids.getLast();
			return end.end - start.start;
		}
		else {
			Span hole = (Span) holes.getFirst();
			// With holes present only the bytes before the first hole are readable, so that hole's
			// start bounds the length; clamped to 0.
			return Math.max(0, hole.start - startingPoint);
		}
	}

	/**
	 * Must be called holding LOCK. The loop rechecks after every wakeup or interrupt and ends once
	 * data is readable or the buffer is closed.
	 */
	private void waitUntilData() {
		InfiniteLoop il = new InfiniteLoop();
		while (getValidLength() <= 0 && !isClosed) {
			il.LOOP();
			try {
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("DELETEME - reading thread waiting for data ("+startingPoint+", "+getValidLength()+")");
					printHoles();
					printValids();
				}
				waitingForData = true;
				LOCK.wait();
				waitingForData = false;
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("DELETEME - reading thread told data is available "+getValidLength());
					printHoles();
					printValids();
				}
			}
			catch (InterruptedException ie) {
				//ignore it (it's not our problem, really)
			}
		}
	}

	public void setClosed() {
		isClosed = true;
		synchronized (LOCK) {
			if (waitingForData) LOCK.notifyAll();
		}
	}

	public void setClosed(IOException this_one_too) {
		isClosed = true;
		fatalerror = this_one_too;
		synchronized (LOCK) {
			if (waitingForData) LOCK.notifyAll();
		}
	}

	/**
	 * A new exception is thrown with the stored one as its cause, so every reader after close sees
	 * the same failure.
	 */
	private void throwError() throws IOException {
		if (fatalerror != null) {
			IOException toThrow = new IOException(fatalerror.getMessage());
			toThrow.initCause(fatalerror);
			throw toThrow;
		}
	}

	byte [] readOne = new byte[1];

	InfiniteLoop il_read = new InfiniteLoop();

	public int read() throws IOException {
		il_read.reset();
		synchronized (LOCK) {
			// A zero-byte result is retried, so read() returns a byte 0..255, -1 at end of stream,
			// or throws.
			int got;
			while ((got = read(readOne))==0) {
				il_read.LOOP();
			}
			return got < 0 ? -1 : 0xff & readOne[0];
		}
	}

	public int read(byte [] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte [] b, int off, int l) throws IOException {
		synchronized (LOCK) {
			// Closed with nothing readable: the stored error is rethrown if there is one,
			// otherwise end of stream.
			if (isClosed && getValidLength() == 0 && dataPtr >= dataBuf.length) {
				throwError();
				return -1;
			}

			getNextData();

			if (isClosed && getValidLength() == 0 && dataPtr >= dataBuf.length) {
				throwError();
				return -1;
			}

			int tmplen = dataBuf.length - dataPtr;
			if (tmplen <= l) {
				System.arraycopy(dataBuf, dataPtr, b, off, tmplen);
				dataPtr += tmplen;
				return tmplen;
			}
			else {
				System.arraycopy(dataBuf, dataPtr, b, off, l);
				dataPtr += l;
				return l;
			}
		}
	}

	private void getNextData() {
		if (dataPtr >= dataBuf.length) {
			waitUntilData();

			// waitUntilData may return on close with nothing queued; the queues are popped only if
			// a chunk is there.
			if (!isClosed || getValidLength() > 0) {
				dataBuf = (byte []) datas.removeFirst();
				Span tmp = (Span) valids.removeFirst();
				// The first valid span must begin exactly at the read position, or the process
				// exits.
				if (tmp.start != startingPoint) {
					System.err.println("*** VALID START NOT SAME AS STARTING POINT "+tmp+" vs "+startingPoint);
					System.exit(0);
				}
				doneWithSpan(tmp);
				startingPoint = tmp.end;
				byteCount += dataBuf.length;
				// byteCount sums every chunk handed out and must stay equal to startingPoint; both
				// start at 0.
				if (byteCount != startingPoint) {
					System.err.println("*** BYTE COUNT NOT SAME AS STARTING POINT "+tmp+", "+byteCount+" vs "+startingPoint);
					System.exit(0);
				}
				dataPtr = 0;
			}
			
			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] - reading thread freed up "+dataBuf.length+" of data, new starting point is "+startingPoint);
			
			// Wakes a writer blocked in subAddData now that the consumed chunk no longer counts
			// against max_buf.
			if (waitingForSpace) {
				LOCK.notifyAll();
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] - reading notified more space is available");
			}
		}
	}

	byte [] empty = new byte[0];

	/**
	 * A position-only notice: zero is ignored, and so is any notice while a restart is pending.
	 * The empty array can only trigger a restart on a jump past endAll.
	 */
	public void fyi(long newSize) {
		if (newSize == 0) return;
		if (restartSpan == null) {
			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] Incoming FYI current pos packet "+newSize);
			subAddData(empty, newSize);
		}
	}

	public long addData(byte [] data, long pos) {
		return subAddData(data, pos);
	}

	void requestRestart(long pos) {
		// An end of -1 marks the span as a restart point, not a bounded hole.
		Span rspan = getHole(pos, -1, holesLogicalClock++);
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] had to request restart from "+rspan.start);
		mynl.requestRestart("NL HBB is full up but waiting for patches", rspan.holeClock, rspan.start);
		// Passing now + 500 makes the clock refresh at once whenever 100 + clamped RTT is under
		// 500, i.e. RTT under 400.
		rspan.updateClock(System.currentTimeMillis() + 500);
		restartSpan = rspan;
	}

	long holesLogicalClock = 0;
	final static long MAX_HOLE = 5000;

	void requestHole(Span hole) {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] had to request hole "+hole);
		mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
		mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
	}

	void requestAllHoles() {
		// Unlocked early exit; the lists are read again under LOCK.
		if (restartSpan == null && holes.size() == 0) return;

		synchronized (LOCK) {
			long T = System.currentTimeMillis();
			for (int i=0; i<holes.size(); i++) {
				Span hole = (Span) holes.get(i);
				mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
				hole.updateClock(T);
			}
			if (restartSpan != null) {
				if (mynl == null) {
					System.out.println("DELETEME MYNL:"+mynl);
					System.exit(0);
				}
				mynl.requestRestart("BigBuffer is full up but waiting for patches", restartSpan.holeClock, restartSpan.start);
				restartSpan.updateClock(T);
			}
		}
	}

	void addHole(long from, long to) {
		System.out.println("[NL HBB] Hole detected: "+from+" "+to+" ("+(to - from)+")");

		synchronized (LOCK) {
			// Splits a gap into holes of at most MAX_HOLE bytes; e.g. 0 to 12000 gives (0-5000),
			// (5000-10000) and (10000-12000).
			while (to-from > MAX_HOLE) {
				Span hole = getHole(from, from+MAX_HOLE, holesLogicalClock++);
				from += MAX_HOLE;
				holes.addLast(hole);
				requestHole(hole);
			}
			if (to-from > 0) {
				Span hole = getHole(from, to, holesLogicalClock++);
				from += MAX_HOLE;
				holes.addLast(hole);
				requestHole(hole);
			}
		}
	}

	void UNUSED_setExpectedLength(long max) {
		synchronized (LOCK) {
			long ourmax = Math.max(getEndOfValids(), getEndOfHoles());
			if (max > ourmax) addHole(ourmax, max);
		}
	}

	InfiniteLoop il_subAddData = new InfiniteLoop();

	private long subAddData(byte [] dat, long start) {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] incoming data packet ("+start + " - "+ (start+dat.length)+")");

		synchronized (LOCK) {
			// While a restart is pending, packets past its start are dropped, the packet exactly
			// at its start clears it, and earlier packets go on to the normal checks.
			if (restartSpan != null) {
				if (start > restartSpan.start) {
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] ignored "+start+" (!= "+restartSpan.start+")");
					return -1;
				}
				else if (start == restartSpan.start) {
					System.out.println("[NL HBB] ***restart "+start+" picked up OK (+"+(start - oldRestartPoint)+"b since last one)");

					oldRestartPoint = start;

					restartSpan = null;
				}
			}

			long endAll = getEndOfAll();

			// With this flag set, any jump past endAll asks for a restart from endAll, so the
			// addHole branch below is not reached.
			boolean DONT_PATCH_HOLES_JUST_RESTART = true;
			boolean DONT_MAKE_HOLES_AFTER_HOLES = false;
			if (start > endAll) {
				if (DONT_PATCH_HOLES_JUST_RESTART || (DONT_MAKE_HOLES_AFTER_HOLES && endAll > getEndOfValids())) {
					System.out.println("[HoleyBigBuffer] HOLE - jumped from "+endAll+" to "+start+" ("+(endAll - start)+") "+((dat.length==0) ? "(FYI)" : "(Data)"));
					requestRestart(endAll);
					return -1;
				}
				else {
					addHole(endAll, start);
					endAll = getEndOfAll();
				}
			}

			if (dat.length > 0) {
				if (start == endAll) {
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] valid latest data  ("+start+" == "+endAll+")");

					boolean printValids = false;
					il_subAddData.reset();
					// Blocks the writer while this packet, plus everything from the start of the
					// valids to the end of holes and valids, plus the unread rest of the current
					// chunk, would exceed max_buf. When both lists are empty it never blocks, so
					// one packet larger than max_buf is still taken. A negative max_buf
					// (INFINITE_BUF) turns the limit off. A closed buffer no longer blocks.
					while (dat.length + getLengthOfAll() + (dataBuf.length - dataPtr) > max_buf && (!valids.isEmpty() || !holes.isEmpty()) && max_buf >= 0 && !isClosed) {
						il_subAddData.LOOP();
						// With holes pending the packet is dropped and -1 returned instead of
						// waiting, and a restart from endAll is asked for unless one is already
						// outstanding.
						if (holes.size() > 0) {
							//force the diagnostic output for this case only
boolean verbose = NodeLink.VERBOSE_HOLEY_BIG_BUFFER;
NodeLink.VERBOSE_HOLEY_BIG_BUFFER = true;

							if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] full up and unable to wait for space ("+waitingForData+")");
							printHoles();
							printValids();
NodeLink.VERBOSE_HOLEY_BIG_BUFFER = verbose;

							//cannot wait for space while holes are pending,
							//so ask for a restart from the end instead
							if (restartSpan == null) requestRestart(endAll);

							return -1;
						}

						if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] waiting for space ("+waitingForData+")");

						waitingForSpace = true;
						try {
							LOCK.wait();
						}
						catch (InterruptedException toBeIgnored) {
						}
						waitingForSpace = false;

						if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] got space ("+waitingForData+")");

						printValids = true;
					}
					datas.addLast(dat);
					Span span = getValidSpan(start, start + dat.length);
					valids.addLast(span);

					if (printValids) {
						printHoles();
						printValids();
					}

					if (waitingForData) LOCK.notify();

					// The contiguous end is returned only when no holes remain; otherwise -1.
					if (holes.size() == 0) {
						return getValidSoFar();
					}
				}
				else {
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] patch ("+start+" < "+endAll+")");

					boolean applied = false, firstHole = true;
					for (int i=0; i<holes.size(); i++) {
						Span hole = (Span) holes.get(i);

						// A patch must start and end exactly on a hole; one that starts on it but
						// has a different length is dropped with -1.
						if (start == hole.start) {
							if (start + dat.length == hole.end) {
								applied = true;
								System.out.println("DELETEME applied patch to "+hole);
								printHoles();
								holes.remove(i--);
								printHoles();
								printValids();

								boolean added = false;
								// Inserts the filled hole in start order; datas is kept at the
								// same index as valids, since getNextData pops both together.
								if (valids.size() != 0) {
									for (int k=0; k<valids.size(); k++) {
										Span valid = (Span) valids.get(k);
										if (start < valid.start) {
											valids.add(k, hole);
											datas.add(k, dat);
											added = true;
											break;
										}
										else if (valid.end == start) {
											valids.add(k+1, hole);
											datas.add(k+1, dat);
											added = true;
											break;
										}
										else if (k == valids.size() - 1 &&
										start > valid.end) {
											valids.add(hole);
											datas.add(dat);
											added = true;
										}
									}
								}
								else {
									valids.add(hole);
									datas.add(dat);
									added = true;
								}
								if (!added) {
									System.err.println("*** VALID "+hole+" NOT ADDED TO LIST FOR SOME REASON");
									printValids();
									System.exit(0);
								}

								printValids();

								// Only filling the first hole can unblock the reader, so the
								// reader is woken only then.
								if (firstHole && waitingForData) LOCK.notify();

								break;
							}
							else {
								//patch starts at the hole but does not fit it exactly
								return -1;
							}
						}
						else {
							firstHole = false;
						}
					}

					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER && applied) System.out.println("[NL HBB] patch just didn't match at all");

					// Returns the contiguous end position when the first hole was filled or there
					// were no holes; otherwise -1.
					if (firstHole) {
						return getValidSoFar();
					}
				}
			}
			else {
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] Empty packet before current valid position");
				return -1;
			}
			return -1;
		}
	}

	private void printValids() {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("Valids:");
			for (int i=0; i<valids.size(); i++) {
				System.out.println(valids.get(i));
			}
		}
	}

	private void printHoles() {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("Holes:");
			for (int i=0; i<holes.size(); i++) {
				System.out.println(holes.get(i));
			}
		}
	}

	boolean waitingForData = false;
	boolean waitingForSpace = false;
	int max_buf = DEFAULT_BUF;
	HoleRequestThread hreq = null;
	NodeLink mynl;

	//start the hole request thread as soon as the buffer exists
	{
		// Every buffer starts its own re-request thread at construction; it polls every 100 ms
		// until isClosed is set.
		hreq = new HoleRequestThread(this);
	}

	//periodically re-requests all outstanding holes and restarts
	static class HoleRequestThread extends Thread {
		Object NOTIFY;
		final HoleyBigBuffer owner;

		public HoleRequestThread(HoleyBigBuffer own) {
			super("HoleRequestThread");
			owner = own;
			NOTIFY = new Object();
			start();
		}

		public void run() {
			try {
				while (!owner.isClosed) {
					try {
						Thread.sleep(100);
					}
					catch (Exception e) {
						//yes its ignored
					}
					owner.requestAllHoles();
				}
			}
			catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	ObjectPool pool = new ObjectPool();

	private Span getValidSpan(long start, long end) {
		Span s = (Span) pool.getFromPool();
		if (s == null) s = new Span();
		s.start = start;
		s.end = end;
		return s;
	}

	private Span getHole(long start, long end, long holeClock) {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			if (end == -1)
				System.out.println("[NL HBB]    adding restart hole: "+start+" "+end+" ("+(end==-1?"-":(""+(end-start)))+")");
			else
				System.out.println("[NL HBB]    adding hole: "+start+" "+end+" ("+(end==-1?"-":(""+(end-start)))+")");
		}
		Span tmp = getValidSpan(start, end);
		tmp.holeClock = holeClock;
		tmp.realClock = System.currentTimeMillis();
		return tmp;
	}

		private void doneWithSpan(Span s) {
			pool.returnToPool(s);
		}

	class Span {
		long start;
		long end;
		long holeClock;
		long realClock;

		public String toString() {
			return "("+start+" - "+end+" clock="+holeClock+")";
		}

		/**
		 * Hands out a new logical clock at most once per 100 + RTT ms, with the RTT clamped to
		 * 100..1000; RTT 50 gives 200 ms, RTT 3000 gives 1100 ms.
		 */
		public void updateClock(long now) {
			long updateTime = 100 + Math.min(1000, Math.max(100, mynl.getLatestRTT()));

			if (now - realClock > updateTime) {
				if (end == -1 && NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] restart span clock updated (every "+updateTime+") (based on rtt="+mynl.getLatestRTT()+")");
				holeClock = HoleyBigBuffer.this.holesLogicalClock++;
				realClock = now;
			}
		}

		public void forceUpdateClock() {
			holeClock = HoleyBigBuffer.this.holesLogicalClock++;
		}
	}
}
