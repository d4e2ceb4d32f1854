/*
 * A single callback taking a name and its bytes, with the same shape as NodeOutOfBandListener.
 */
package com.syrorio.nodelink;

/**
 * Hears out-of-band data sent by the other side of a NodeLink.
 */
public interface NodelinkOutOfBandListener {

	public void outOfBandData(String key, byte[] data);
}
