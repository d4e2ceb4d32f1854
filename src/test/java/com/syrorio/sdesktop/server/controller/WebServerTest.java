/*
 * Copies the server folder from the working directory into a temporary home and lets
 * WebServer.main produce lib/secure_sdapplet.jar from a secret file. It then starts
 * SDesktopServerController as a separate JVM in that home, with its output in a log file. The
 * ports are read from that log, and pages, downloads, images, a client page and both applet jars
 * are fetched over plain sockets.
 */
package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server as the README starts it, in a copy of its working folder, answering the browser.
 */
public class WebServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	int port;
	String status;

	/**
	 * A minimal HTTP/1.1 client. It keeps the status line in status, takes the body length from
	 * Content-Length and reads exactly that many bytes. Without that header, len stays -1 and the
	 * array allocation throws.
	 */
	byte[] get(String path) throws Exception {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
			DataInputStream in = new DataInputStream(s.getInputStream());
			status = in.readLine();
			int len = -1;
			// readLine strips the line ending, so the blank line that ends the headers reads as
			// empty. End of stream returns null, and isEmpty then throws.
			for (String line; !(line = in.readLine()).isEmpty(); ) {
				if (line.startsWith("Content-Length: ")) len = Integer.parseInt(line.substring(16));
			}
			byte[] body = new byte[len];
			in.readFully(body);
			return body;
		}
	}

	@Test(timeout = 30000)
	public void servesPageDownloadsImagesClientPagesAndAppletJar() throws Exception {
		File home = tmp.newFolder();
		Path from = new File("server").toPath();
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			// Parent folders are created before each copy, and directories themselves are skipped.
			if (!Files.isDirectory(p)) Files.createDirectories(home.toPath().resolve(from.relativize(p)).getParent());
			if (!Files.isDirectory(p)) Files.copy(p, home.toPath().resolve(from.relativize(p)));
		}
		File secret = tmp.newFile();
		Files.write(secret.toPath(), "the applet, decrypted".getBytes());
		// After this call the secure jar path serves exactly the secret file's text.
		WebServer.main(new String[] {secret.getPath(), new File(home, "lib/secure_sdapplet.jar").getPath()});

		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SDesktopServerController.class.getName(), "0", "0", "127.0.0.1")
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "log")).start();
		try {
			Matcher m = Pattern.compile("serving ports \\[(\\d+), (\\d+)\\]").matcher("");
			while (!m.reset(new String(Files.readAllBytes(new File(home, "log").toPath()))).find()) Thread.sleep(50);
			port = Integer.parseInt(m.group(2));
			int client = Integer.parseInt(m.group(1));

			String page = new String(get("/"));
			assertTrue(page, page.contains("Server is <B>ON</B>") && page.contains("Serving Ports: " + Math.min(client, port) + ", " + Math.max(client, port)));
			assertArrayEquals(Files.readAllBytes(new File(home, "SimpleDesktop-allplatforms.zip").toPath()),
					get("/SimpleDesktop-allplatforms.zip"));
			assertArrayEquals(Files.readAllBytes(new File(home, "images/moogstars_med_bg.gif").toPath()),
					get("/images/moogstars_med_bg.gif"));
			assertTrue(new String(get("/wc_640.html")).contains("<param name=\"port\" value=\"" + m.group(1) + "\">"));
			assertEquals("the applet, decrypted", new String(get("/secure_sdapplet.jar")));
			// A path climbing out with ".." gets an empty body and a 404.
			assertEquals(0, get("/images/../secret.gif").length);
			assertEquals("HTTP/1.1 404 Not Found", status);

			// Once the secure jar is gone, the plain lib/sdapplet.jar is served with 200.
			new File(home, "lib/secure_sdapplet.jar").delete();
			assertArrayEquals(Files.readAllBytes(new File(home, "lib/sdapplet.jar").toPath()), get("/sdapplet.jar"));
			assertEquals("HTTP/1.1 200 OK", status);
		} finally {
			server.destroy();
		}
	}
}
