package com.syrorio.nodelink;

import static org.junit.Assert.*;

import com.syrorio.shelp.util.SHelpNodelinkConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class NodeLinkTest {

	Node serverNode;
	NodeLink client, server;

	/** A listening server node on a free loopback port and a server link waiting on it. */
	FutureTask<NodeLink> serve(final boolean flow) throws Exception {
		serverNode = new Node("server", new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		FutureTask<NodeLink> f = new FutureTask<>(() -> new NodeLink(serverNode, 5000, NodeLink.DEFAULT_RECONNECT_TIMEOUT, flow));
		new Thread(f).start();
		return f;
	}

	int port() {
		return serverNode.server.getLocalPort();
	}

	void connect() throws Exception {
		FutureTask<NodeLink> f = serve(false);
		client = SHelpNodelinkConnector.getConnection("localhost", port(), null);
		server = f.get(10, TimeUnit.SECONDS);
	}

	@After
	public void stop() {
		if (client != null) client.stop();
		if (server != null) server.stop();
		if (serverNode != null) serverNode.shutdownTransports();
	}

	static FutureTask<byte[]> start(Callable<byte[]> c) {
		FutureTask<byte[]> f = new FutureTask<>(c);
		new Thread(f).start();
		return f;
	}

	/** Writes 5 MB in random-sized writes each way at once; each side reads them back whole. */
	void exchange() throws Exception {
		final byte[][] data = new byte[2][5000000];
		new Random(1).nextBytes(data[0]);
		new Random(2).nextBytes(data[1]);
		NodeLink[] links = { client, server };
		FutureTask<?>[] reads = new FutureTask<?>[2];
		for (int i = 0; i < 2; i++) {
			final OutputStream out = links[i].getOutputStream();
			final byte[] d = data[i];
			start(() -> {
				Random r = new Random();
				for (int off = 0; off < d.length;) {
					int n = Math.min(d.length - off, 1 + r.nextInt(r.nextBoolean() ? 100 : 70000));
					out.write(d, off, n);
					off += n;
				}
				return null;
			});
			final InputStream in = links[1 - i].getInputStream();
			reads[i] = start(() -> {
				byte[] got = new byte[d.length];
				for (int off = 0; off < got.length;) {
					int n = in.read(got, off, Math.min(got.length - off, 30000));
					assertTrue(n > 0);
					off += n;
				}
				return got;
			});
		}
		for (int i = 0; i < 2; i++) {
			assertTrue(Arrays.equals(data[i], (byte[]) reads[i].get(25, TimeUnit.SECONDS)));
		}
	}

	@Test(timeout = 40000)
	public void carriesDataBothWays() throws Exception {
		connect();
		exchange();
	}

	@Test(timeout = 40000)
	public void carriesDataBothWaysFlowControlled() throws Exception {
		FutureTask<NodeLink> f = serve(true);
		client = new NodeLink(new Node("client"), new Node("server", "localhost", port()), true);
		server = f.get(10, TimeUnit.SECONDS);
		exchange();
	}

	@Test(timeout = 20000)
	public void stopEndsTheOtherSide() throws Exception {
		connect();
		final BlockingQueue<String> heard = new ArrayBlockingQueue<>(10);
		client.addLinkStatusListener(new NodeLinkStatusListener() {
			public void linkOK() { heard.add("ok"); }
			public void linkDown(Throwable reason) { heard.add("down"); }
			public void linkDead(String reason) { heard.add("dead"); }
		});
		assertEquals("ok", heard.poll(5, TimeUnit.SECONDS));
		final byte[] data = new byte[300000];
		new Random(3).nextBytes(data);
		final InputStream in = client.getInputStream();
		FutureTask<byte[]> read = start(() -> {
			byte[] got = new byte[data.length];
			for (int off = 0; off < got.length; off++) {
				got[off] = (byte) in.read();
			}
			try {
				assertEquals(-1, in.read());
			} catch (IOException ended) {
			}
			return got;
		});
		// the last bytes follow a flush, so all before them is acknowledged when they are sent
		server.getOutputStream().write(data, 0, data.length - 3);
		server.flushAllBuffers(5000);
		server.getOutputStream().write(data, data.length - 3, 3);
		server.flushAllBuffers(5000);
		server.stop();
		assertEquals("dead", heard.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(data, read.get(5, TimeUnit.SECONDS));
		assertTrue(client.wasGracefullyTerminated());
	}

	@Test(timeout = 20000)
	public void outOfBandDataArrives() throws Exception {
		connect();
		final BlockingQueue<String> heard = new ArrayBlockingQueue<>(10);
		server.addOutOfBandListener((key, data) -> heard.add(key + "=" + new String(data)));
		client.sendOutOfBandData_Unecrypted("colour", "blue".getBytes());
		assertEquals("colour=blue", heard.poll(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void connectingToNothingFailsInTime() throws Exception {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		int port = ss.getLocalPort();
		ss.close();
		int was = NodeLink.DEFAULT_INITIAL_TIMEOUT;
		NodeLink.DEFAULT_INITIAL_TIMEOUT = 1500;
		long t = System.currentTimeMillis();
		try {
			SHelpNodelinkConnector.getConnection("localhost", port, null);
			fail("connected to nothing");
		} catch (Exception expected) {
			assertTrue(System.currentTimeMillis() - t < 4000);
		} finally {
			NodeLink.DEFAULT_INITIAL_TIMEOUT = was;
		}
	}

	@Test(timeout = 5000)
	public void singleByteReadEndsAfterClose() throws Exception {
		HoleyBigBuffer in = new HoleyBigBuffer(null);
		in.addData(new byte[] { 7, 8 }, 0);
		in.setClosed();
		assertEquals(7, in.read());
		assertEquals(8, in.read());
		assertEquals(-1, in.read());
	}

	@Test(timeout = 20000)
	public void holePatchResendsTheMissingData() throws Exception {
		connect();
		HoleyBigBuffer in = (HoleyBigBuffer) client.getInputStream();
		// the first 5 bytes count as missing, so the 10-byte block is dropped and 0-5 is patched
		in.addHole(0, 5);
		server.getOutputStream().write("helloworld".getBytes());
		byte[] got = new byte[5];
		for (int off = 0; off < 5;) {
			off += in.read(got, off, 5 - off);
		}
		assertEquals("hello", new String(got));
	}

	@Test(timeout = 30000)
	public void stopEndsTheTandemLinkWithNoListeners() throws Exception {
		connect();
		NodeLink first = client, firstServer = server;
		Node firstNode = serverNode;
		connect();
		try {
			first.terminateInTandem(client);
			first.stop();
			assertFalse(client.isAlive());
		} finally {
			firstServer.stop();
			firstNode.shutdownTransports();
		}
	}
}
