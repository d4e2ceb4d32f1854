/*
 * Display callbacks, one number per measure, plus a marker.
 */
package com.syrorio.nodelink.vis;

/**
 * Receives what a NodeLink is doing, for a display. NaN means no new value.
 */
public interface NLInfoFeed {

	public void updateBytesWrittenButUnacked(double bytes);

	public void updateBytesWrittenButNotContinuouslyValid(double bytes);

	public void updateRTT(double ms);

	public void updateHoleyBufferSize(double bytes);

	public void updateFlowRate(double kbPerSec);

	public void addMarker(double value);
}
