/*
 * Three callbacks with different weight: linkDown may be followed by linkOK, while linkDead
 * carries a text reason.
 */
package com.syrorio.nodelink;

/**
 * Hears the status of a NodeLink: working, down for a while, or dead for good.
 */
public interface NodeLinkStatusListener {

	public void linkOK();

	public void linkDown(Throwable reason);

	public void linkDead(String reason);
}
