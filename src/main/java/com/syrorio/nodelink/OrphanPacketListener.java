/*
 * Node rate-limits the first method per conversation, using the interval returned by the second
 * method.
 */
package com.syrorio.nodelink;

/**
 * Hears packets that arrive on a Node for a conversation that is not open.
 */
public interface OrphanPacketListener {

	public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy);

	/**
	 * The least time between two calls for the same conversation.
	 */
	public long getMaxRegularityInMs();
}
