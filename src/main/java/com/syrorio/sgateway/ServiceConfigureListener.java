/*
 * Implementations receive done for Continue and cancelled for Cancel.
 */
package com.syrorio.sgateway;

/**
 * Told when the in-memory form of the configure window is finished with Continue or Cancel.
 */
public interface ServiceConfigureListener
{
	public void done();
	public void cancelled();
}
