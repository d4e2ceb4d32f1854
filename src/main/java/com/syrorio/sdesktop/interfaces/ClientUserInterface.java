package com.syrorio.sdesktop.interfaces;

/**
 * What a client Controller tells the user interface showing the remote machine.
 */
public interface ClientUserInterface {

	public void setConnected(boolean connected, String host);

	/**
	 * The remote screen's area; tiles that follow are placed in it.
	 */
	public void setScreenSize(int x, int y, int w, int h, int screenCount);

	/**
	 * A changed tile of the remote screen at (x, y) in pixels, as PNG.
	 */
	public void setScreenPng(int x, int y, byte[] png);

	public void setPointerLocation(int x, int y);

	/**
	 * Asked when the remote machine wants its password; blocks until the user gives it.
	 */
	public String requestMachinePassword();
}
