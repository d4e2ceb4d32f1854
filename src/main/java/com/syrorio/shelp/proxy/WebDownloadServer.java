/*
 * Maps a request path through the class loader to a real file on disk, and getFile reads it whole.
 * A path that can't be mapped reports null, or FileNotFoundException from getFile.
 */
package com.syrorio.shelp.proxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

/**
 * Files of the web pages, on disk under the web root: the class-path folder "webroot"
 * (src/main/resources/webroot, copied to target/classes/webroot).
 */
public class WebDownloadServer {

	public static final String WEB_ROOT = "webroot/";

	/**
	 * The path on disk of a file under the web root, or null when there is none.
	 */
	public static String findLocalFile(String path) {
		// Any "..", even inside a name like "a..b", is refused.
		if (path.indexOf("..") != -1) {
			return null;
		}
		URL url = WebDownloadServer.class.getClassLoader().getResource(WEB_ROOT + path);
		// A resource inside a jar has a jar: URL rather than file:, so it counts as absent.
		if (url == null || !url.getProtocol().equals("file")) {
			return null;
		}
		try {
			File f = new File(url.toURI());
			// A directory maps to null.
			return f.isFile() ? f.getPath() : null;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] getFile(String path) throws IOException {
		String local = findLocalFile(path);
		if (local == null) {
			throw new FileNotFoundException(path);
		}
		return Files.readAllBytes(new File(local).toPath());
	}
}
