/*
 * Static HTML pieces: the marker string, and head tags for Apple mobile browsers.
 */
package com.syrorio.sdemo;

/**
 * Pieces of HTML shared by the mobile and demo pages.
 */
public class SDemoHtml {

	/**
	 * Put in the body of the answer to a request for a session that no longer exists; the page's
	 * update poll looks for it (a plain word, as the page searches for it as a pattern).
	 */
	public static final String NOT_FOUND_MARKER = "SDEMOSESSIONNOTFOUND";

	public static String getStandardIosMobilePageHeaders() {
		// Starts with a newline so it can be appended straight into a page head; the viewport
		// takes the device width and keeps zooming allowed.
		return "\n<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=yes'/>"
				+ "\n<meta name='apple-mobile-web-app-capable' content='yes'/>";
	}
}
