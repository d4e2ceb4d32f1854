/*
 * Gets one call per name and data pair, taken from a queued packet inside
 * Node.nextPacketFromSpecific.
 */
package com.syrorio.nodelink;

/**
 * Hears the out-of-band data of packets taken from a Node's conversation.
 */
public interface NodeOutOfBandListener {

	public void outOfBandData(String key, byte[] data);
}
