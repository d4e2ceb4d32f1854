/*
 * STAND-IN for the central support server. The real central server commands other machines and
 * is not rebuilt; this small program only plays its side of what the project's code talks to, on
 * this machine (127.0.0.1), with the project's own classes:
 *  - the admin end of a mini session (MiniController): NodeLink, build check, key exchange, then
 *    the requests given on the command line, printing each reply;
 *  - HTTP GET /version, as the gateway window's Test asks it;
 *  - the UDP echo of message 55430003 that the gateway window's Test sends;
 *  - with -desktop HOST:PORT, the browser pages of a remote screen on the HTTP port (PageHost).
 */
package standin;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.rsa.RSAEncryptor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class CentralServerStandIn
{
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public static void main(String[] args) throws Exception
	{
		int http = -1, udp = -1, mini = -1;
		String desktop = null;
		long build = BuildDateUtil.getServiceMagicBuildDate();
		List<String> requests = new ArrayList<String>();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-http")) http = Integer.parseInt(args[++i]);
			else if (args[i].equals("-udp")) udp = Integer.parseInt(args[++i]);
			else if (args[i].equals("-mini")) mini = Integer.parseInt(args[++i]);
			else if (args[i].equals("-build")) build = Long.parseLong(args[++i]);
			else if (args[i].equals("-desktop")) desktop = args[++i];
			else requests.add(args[i]);
		}
		if (http < 0 && udp < 0 && mini < 0)
		{
			System.out.println("Usage: CentralServerStandIn [-http PORT [-desktop HOST:PORT]] [-udp PORT] [-mini PORT [-build DATE] REQUEST...]");
			System.out.println("REQUEST: 30000 | 31000:<password> | 25000 | 26000:<file> | 27000");
			return;
		}
		if (http >= 0)
		{
			HttpServer server = startHttp(http);
			if (desktop != null) new PageHost(server, desktop.substring(0, desktop.lastIndexOf(':')), Integer.parseInt(desktop.substring(desktop.lastIndexOf(':') + 1)));
		}
		if (udp >= 0) startUdpEcho(udp);
		if (mini >= 0)
		{
			miniSession(new ServerSocket(mini, 50, LOOPBACK), build, requests, System.out);
			if (http < 0 && udp < 0) System.exit(0);
		}
	}

	// ---- the mini session's admin end ----

	/**
	 * Waits for one mini session on the socket, sends the requests ("type" or "type:argument") and
	 * returns the replies, printing each. 27000 gets no reply: the far side ends its process.
	 */
	public static List<Message> miniSession(ServerSocket socket, long build, List<String> requests, PrintStream log) throws Exception
	{
		List<Message> replies = new ArrayList<Message>();
		Node node = new Node("central-standin", socket);
		NodeLink link = new NodeLink(node, NodeLink.INFINITE_TIMEOUT, NodeLink.DEFAULT_RECONNECT_TIMEOUT);
		try
		{
			OutputStream out = link.getOutputStream();
			InputStream in = link.getInputStream();

			// our build and our public key (modulus, exponent) go first
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048);
			KeyPair keys = gen.generateKeyPair();
			RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
			StreamUtils.writeLong(out, build);
			StreamUtils.writeStringUTF8(out, pub.getModulus().toString(16));
			StreamUtils.writeStringUTF8(out, pub.getPublicExponent().toString(16));

			long theirs = StreamUtils.readLong(in);
			if (theirs != build)
			{
				log.println("Refused: the far side is build " + theirs + ", this is build " + build);
				return replies;
			}

			// unwrap their Blowfish key, answer with a session key encrypted by it
			Cipher rsa = Cipher.getInstance(RSAEncryptor.TRANSFORMATION);
			rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			Blowfish bfish = new Blowfish();
			bfish.init(rsa.doFinal(StreamUtils.readNBytes(in, 10000)));
			byte[] session = SecurityUtil.generateSymmetricKey();
			StreamUtils.writeBytes(out, bfish.encryptSecure(session, 0, session.length, true));
			bfish = new Blowfish();
			bfish.init(session);
			log.println("Mini session activity: " + StreamUtils.readNStringUTF8(in, 10000));

			for (String r : requests)
			{
				int colon = r.indexOf(':');
				int type = Integer.parseInt(colon < 0 ? r : r.substring(0, colon));
				Message m = new Message(type);
				if (type == 26000) m.append(Files.readAllBytes(Paths.get(r.substring(colon + 1))));
				else if (colon >= 0) m.append(r.substring(colon + 1));
				SecurityUtil.writeMessage(out, m, bfish);
				if (type == 27000)
				{
					log.println(type + " sent: the mini session ends");
					break;
				}
				Message reply = SecurityUtil.readMessage(in, bfish);
				replies.add(reply);
				log.println(type + " -> " + reply);
				for (int i = 0; i < reply.length(); i++)
				{
					if (reply.get(i) instanceof byte[]) log.println(new String((byte[]) reply.get(i), StandardCharsets.UTF_8));
				}
			}
			link.flushAllBuffers(5000);
			return replies;
		}
		finally
		{
			link.stop();
			node.shutdownTransports();
		}
	}

	// ---- HTTP ----

	/**
	 * GET /version answers this build's date, a version the gateway window's Test accepts.
	 */
	public static HttpServer startHttp(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 50);
		server.createContext("/version", ex -> {
			byte[] body = String.valueOf(BuildDateUtil.getServiceMagicBuildDate()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("HTTP on 127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	// ---- UDP ----

	/**
	 * Sends every message 55430003 back to its sender; other datagrams are dropped.
	 */
	public static DatagramSocket startUdpEcho(int port) throws IOException
	{
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
		Thread t = new Thread("UDP echo")
		{
			public void run()
			{
				byte[] buf = new byte[65536];
				while (!socket.isClosed())
				{
					try
					{
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						socket.receive(p);
						byte[] dat = Arrays.copyOfRange(buf, p.getOffset(), p.getOffset() + p.getLength());
						if (MessageUtils.bytesToMessage(dat).getType() != 55430003) continue;
						socket.send(new DatagramPacket(dat, dat.length, p.getSocketAddress()));
						System.out.println("UDP echo to " + p.getSocketAddress());
					}
					catch (IOException x)
					{
						if (!socket.isClosed()) x.printStackTrace();
					}
				}
			}
		};
		t.start();
		System.out.println("UDP echo on 127.0.0.1:" + socket.getLocalPort());
		return socket;
	}
}
