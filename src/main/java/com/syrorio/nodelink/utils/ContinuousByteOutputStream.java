/*
 * Carries bytes from one writer thread to one fetching thread through a growable array holding the
 * pending range from start to end. Writers block at limit pending bytes, and fetchBytes blocks on
 * empty. handingOn stays true between one fetch and the next, so waitUntilCleared also waits for
 * the last block to be handed on. setClosed wakes everyone, and both sides then fail with the
 * given reason.
 */
package com.syrorio.nodelink.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * An OutputStream whose bytes are taken out by another thread with fetchBytes. A write waits
 * while the given number of bytes or more are still waiting to be fetched.
 */
public class ContinuousByteOutputStream extends OutputStream {

	int limit;
	byte[] buf = new byte[1024];
	int start = 0;
	int end = 0;
	IOException closed = null;
	boolean handingOn = false;

	public ContinuousByteOutputStream(final int limit) {
		this.limit = limit;
	}

	@Override
	public void write(final int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public synchronized void write(final byte[] b, final int off, final int len) throws IOException {
		try {
			// The check happens only before writing, so one write can leave more than limit bytes
			// pending.
			while (closed == null && end - start >= limit) {
				wait();
			}
		} catch (InterruptedException x) {
			throw new InterruptedIOException();
		}
		if (closed != null) {
			throw new IOException(closed.getMessage(), closed);
		}
		// For example, buffer 1024, start 600, end 1000, len 100: the 500 pending bytes fit, so
		// they shift to the front and end becomes 500.
		if (end + len > buf.length) {
			byte[] nbuf = end - start + len > buf.length ? new byte[Math.max(buf.length * 2, end - start + len)] : buf;
			System.arraycopy(buf, start, nbuf, 0, end - start);
			buf = nbuf;
			end -= start;
			start = 0;
		}
		System.arraycopy(b, off, buf, end, len);
		end += len;
		notifyAll();
	}

	/**
	 * Waits for written bytes and takes up to max of them. Calling it again tells that the block
	 * taken before has been handed on.
	 */
	public synchronized byte[] fetchBytes(final int max) throws IOException, InterruptedException {
		// Calling again acknowledges the block taken before, which may release waitUntilCleared.
		handingOn = false;
		notifyAll();
		while (end == start) {
			// Pending bytes are still handed out after closing; only an empty buffer reports the
			// reason.
			if (closed != null) {
				throw new IOException(closed.getMessage(), closed);
			}
			wait();
		}
		int n = Math.min(max, end - start);
		byte[] out = new byte[n];
		System.arraycopy(buf, start, out, 0, n);
		start += n;
		handingOn = true;
		if (start == end) {
			// Resetting on empty lets later writes start at the front without copying.
			start = end = 0;
		}
		notifyAll();
		return out;
	}

	public synchronized void setClosed(final IOException reason) {
		closed = reason;
		notifyAll();
	}

	public synchronized int size() {
		return end - start;
	}

	/**
	 * Waits until every written byte has been fetched and handed on, or ms pass.
	 */
	public synchronized void waitUntilCleared(final int ms) throws InterruptedException {
		long until = SafeClock.currentTimeMillis() + ms;
		long left;
		// Returns early when closed or when ms run out, without saying which.
		while ((end > start || handingOn) && closed == null && (left = until - SafeClock.currentTimeMillis()) > 0) {
			wait(left);
		}
	}
}
