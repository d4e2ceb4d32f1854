/*
 * Plain public counters and times that some other code fills in and reads; nothing here updates
 * them.
 */
package com.syrorio.nodelink;

/**
 * Statistics on how well a NodeLink is working.
 */
public class NodeLinkStats {

	public long sent;

	public long received;

	public long currentTime;

	public long sessionStarted;

	public int diedTimes;
}
