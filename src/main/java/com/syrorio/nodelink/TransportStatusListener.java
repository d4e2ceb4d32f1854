package com.syrorio.nodelink;

/**
 * Hears when sending to a Node fails over a broken transport and when it works again.
 */
public interface TransportStatusListener {

	public void linkDown(Throwable reason);

	public void linkOK();
}
