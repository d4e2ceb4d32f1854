/*
 * Holds one link's pacing state under the object's lock. flowControl spaces writes by bytes over
 * rate, and the ack, loss, round-trip and restriction calls move rate up or down. cut allows at
 * most one decrease per window of two smoothed round trips plus 100 ms.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.SafeClock;

/**
 * Paces the packets of a NodeLink to a sending rate and adapts the rate to the link: the rate
 * grows on acks while it is what holds the sender back (fast until the first sign of congestion,
 * then gently), and is cut on lost packets and when the round trip time climbs well above the
 * least seen, which means data is queueing on the way. After an idle spell the rate is halved.
 */
public class NodeLinkFlowController {

	static final double MIN_RATE = 32 * 1024;
	static final double START_RATE = 256 * 1024;
	static final double MAX_RATE = 512 * 1024 * 1024;
	static final long IDLE_MS = 1000;
	/**
	 * Up to 5 ms of unused send time may be saved, so short bursts go out without sleeping.
	 */
	static final long BURST_NS = 5000000;

	/**
	 * Bytes per second.
	 */
	double rate = START_RATE;
	boolean slowStart = true;
	long nextSendNs = System.nanoTime();
	long srtt = -1;
	long minRtt = Long.MAX_VALUE;
	long lastCut = 0;
	long lastPaced = 0;
	long lastSent = 0;
	long holdUntil = 0;

	/**
	 * Waits until n more bytes may be sent at the current rate.
	 */
	public void flowControl(final int n) throws InterruptedException {
		long wait;
		synchronized (this) {
			long now = System.nanoTime();
			// Limits saved credit: after a long pause nextSendNs starts only 5 ms behind now.
			nextSendNs = Math.max(nextSendNs, now - BURST_NS);
			wait = nextSendNs - now;
			// For example, 1000 bytes at START_RATE (262144 B/s) move the next slot about 3.81 ms
			// later.
			nextSendNs += (long) (n * 1e9 / rate);
			if (wait > 0) {
				// Marks that pacing actually held the sender back, which ackReceived requires
				// before raising the rate.
				lastPaced = SafeClock.currentTimeMillis();
			}
		}
		if (wait > 0) {
			Thread.sleep(wait / 1000000, (int) (wait % 1000000));
		}
	}

	public synchronized void packetSent(final long time) {
		if (lastSent != 0 && time - lastSent > IDLE_MS) {
			// For example, after more than a second idle, 2 MB/s falls to 1 MB/s, but it never
			// drops below START_RATE through this path.
			rate = Math.max(START_RATE, rate / 2);
		}
		lastSent = time;
	}

	/**
	 * An ack for a packet sent at the given time.
	 */
	public synchronized void ackReceived(final long time) {
		long now = SafeClock.currentTimeMillis();
		// No increase for packets sent before the last cut, while the sender waits on acks, or
		// when pacing has not limited it within IDLE_MS.
		if (time < lastCut || now < holdUntil || now - lastPaced > IDLE_MS) {
			return;
		}
		// Ten percent per ack until the first cut, then two percent, capped at MAX_RATE.
		rate = Math.min(MAX_RATE, slowStart ? rate * 1.1 : rate * 1.02);
		if (NodeLink.VERBOSE_FLOW_RATE) {
			System.out.println("[NL Flow] rate up to " + getRateKbPerSec() + " KB/s");
		}
	}

	/**
	 * Takes a measured round trip time, returns the smoothed one.
	 */
	public synchronized long rttMeasured(final long rtt) {
		minRtt = Math.min(minRtt, rtt);
		// Moving average weighted seven to one toward the old value; the first sample sets it
		// directly.
		srtt = srtt < 0 ? rtt : (7 * srtt + rtt) / 8;
		// For example, with a least round trip of 40 ms, a sample over 180 ms cuts the rate to 85
		// percent.
		if (rtt > 2 * minRtt + 100) {
			cut(0.85);
		}
		return srtt;
	}

	public synchronized void packetLossDetected(final long start) {
		cut(0.5);
	}

	public synchronized void packetLossDuringResendDetected(final long start) {
		cut(0.75);
	}

	/**
	 * The sender had to wait for acks: a higher rate would not help for now.
	 */
	public synchronized void writeWasRestricted() {
		// At least 50 ms, and a whole smoothed round trip once one has been measured.
		holdUntil = SafeClock.currentTimeMillis() + Math.max(srtt, 50);
	}

	/**
	 * Cuts the rate, at most once per round trip.
	 */
	private void cut(final double factor) {
		long now = SafeClock.currentTimeMillis();
		// For example, with srtt 80 ms, cuts are at least 260 ms apart; before any measurement the
		// gap is 100 ms.
		if (now - lastCut < 2 * Math.max(srtt, 0) + 100) {
			return;
		}
		rate = Math.max(MIN_RATE, rate * factor);
		slowStart = false;
		lastCut = now;
		if (NodeLink.VERBOSE_FLOW_RATE) {
			System.out.println("[NL Flow] rate cut to " + getRateKbPerSec() + " KB/s");
		}
	}

	/**
	 * About 20ms worth of data at the current rate.
	 */
	public synchronized int getMaxDataPerWrite() {
		// For example, 262144 B/s gives 5242 bytes, and never less than 256.
		return (int) Math.max(256, rate / 50);
	}

	public synchronized double getRateKbPerSec() {
		return rate / 1024;
	}
}
