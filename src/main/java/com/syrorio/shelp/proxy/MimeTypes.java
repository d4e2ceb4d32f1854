/*
 * A static table, built once from extension/type pairs, maps a lower-cased extension to its type;
 * anything unknown falls back to the binary default.
 */
package com.syrorio.shelp.proxy;

import java.util.HashMap;

/**
 * Mime type of a file from its name's extension.
 */
public class MimeTypes {

	private static final String DEFAULT = "application/octet-stream";

	private static final HashMap TYPES = new HashMap();

	static {
		// Entries alternate extension then type, so the array must keep an even length.
		String[] pairs = { "html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
				"txt", "text/plain", "xml", "text/xml", "png", "image/png", "gif", "image/gif", "jpg", "image/jpeg",
				"jpeg", "image/jpeg", "ico", "image/x-icon", "pdf", "application/pdf", "zip", "application/zip",
				"gz", "application/gzip", "jar", "application/java-archive" };
		for (int i = 0; i < pairs.length; i += 2) {
			TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	public static String getMimeTypeFor(String filename) {
		// Only the text after the last dot counts: "a.tar.gz" gives application/gzip; "README" and
		// "file." give the default.
		int dot = filename.lastIndexOf('.');
		if (dot == -1) {
			return DEFAULT;
		}
		String type = (String) TYPES.get(filename.substring(dot + 1).toLowerCase());
		return type == null ? DEFAULT : type;
	}
}
