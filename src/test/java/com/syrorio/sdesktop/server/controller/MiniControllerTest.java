/*
 * Runs MiniController as a separate JVM on the test's classpath, with arguments act1, the loopback
 * address and a port, and lets CentralServerStandIn.miniSession answer it on a loopback
 * ServerSocket. session() writes a fresh serviceconfig.xml, starts the process inside service/bin,
 * returns the replies collected for the given requests, waits up to 20 s for the process to exit
 * and keeps its exit code. The process is destroyed in every case. Both the replies and the
 * rewritten config file are checked afterwards.
 */
package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.BuildDateUtil;
import com.syrorio.utils.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CentralServerStandIn;

/**
 * A mini session as the README runs it: MiniController in its own VM, started in a service folder
 * two levels below serviceconfig.xml, against the central server's stand-in.
 */
public class MiniControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File config;
	/**
	 * The config every session starts from. The first test expects exactly these bytes to be sent
	 * back.
	 */
	byte[] original = ("<serviceconfig><name>desk</name><servers><server>http://127.0.0.1/</server></servers>"
			+ "<password>s3cret</password></serviceconfig>").getBytes();
	File log;
	int exit;

	/**
	 * build is the build number the other side of the session announces. One that differs from the
	 * service's magic build date makes MiniController refuse the session.
	 */
	List<Message> session(long build, String... requests) throws Exception {
		config = tmp.newFile("serviceconfig.xml");
		Files.write(config.toPath(), original);
		File dir = tmp.newFolder("service", "bin");
		log = new File(dir, "log");
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Process mini = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MiniController.class.getName(), "act1", "127.0.0.1", socket.getLocalPort() + "")
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		try {
			List<Message> replies = CentralServerStandIn.miniSession(socket, build, Arrays.asList(requests),
					new PrintStream(new ByteArrayOutputStream()));
			assertTrue(mini.waitFor(20, TimeUnit.SECONDS));
			exit = mini.exitValue();
			return replies;
		} finally {
			mini.destroy();
		}
	}

	@Test(timeout = 40000)
	public void logsInSendsAndStoresTheConfigAndEnds() throws Exception {
		File changed = tmp.newFile();
		Files.write(changed.toPath(), "<serviceconfig><name>changed</name></serviceconfig>".getBytes("UTF-8"));
		// Seven requests give six replies. Reply 2 shows the wrong password refused, reply 3 the
		// right one accepted, reply 4 carries the original config, and afterwards the config file
		// holds the changed content.
		List<Message> r = session(BuildDateUtil.getServiceMagicBuildDate(),
				"30000", "25000", "31000:wrong", "31000:s3cret", "25000", "26000:" + changed, "27000");
		assertTrue(r.get(0).getAsBoolean(0));
		assertEquals(-2, r.get(1).getType());
		assertFalse(r.get(2).getAsBoolean(0));
		assertTrue(r.get(3).getAsBoolean(0));
		assertArrayEquals(original, (byte[]) r.get(4).get(0));
		assertEquals(1, r.get(5).getType());
		assertArrayEquals(Files.readAllBytes(changed.toPath()), Files.readAllBytes(config.toPath()));
		assertEquals(6, r.size());
		assertEquals(0, exit);
	}

	@Test(timeout = 40000)
	public void aDifferentBuildIsRefused() throws Exception {
		// With a build one higher there are no replies at all, the log names an incompatible
		// version, and the exit code is non-zero.
		assertTrue(session(BuildDateUtil.getServiceMagicBuildDate() + 1, "30000").isEmpty());
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(out, out.contains("incompatible version"));
		assertNotEquals(0, exit);
	}
}
