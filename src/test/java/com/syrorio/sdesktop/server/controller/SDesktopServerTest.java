/*
 * Talks to a SDesktopServerController directly in its message protocol. Each Client opens a
 * loopback socket to the first served port, splits it with a Multiplexer into CHANNELS channels,
 * and wraps every channel in a MessageReader and a MessageWriter. A fresh server is started before
 * each test and stopped after it. The static PasswordStorage settings are reset at the same point,
 * because machinePasswordIsAsked changes them. Tests cover the file channel, transfers with resume
 * and cancel, whiteboard relay, the machine password, and input and screen tiles.
 */
package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;
import com.syrorio.utils.multiplex.Multiplexer;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Implementing MSG and GC brings their constants into scope unqualified.
 */
public class SDesktopServerTest implements MSG, GC {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SDesktopServerController server;

	/** a client: the channels of one connection, logged in as user */
	class Client {
		Multiplexer mux;
		MessageReader[] in = new MessageReader[CHANNELS];
		MessageWriter[] out = new MessageWriter[CHANNELS];
		boolean accepted;

		/**
		 * The server's first control message says, in field 1, whether a password is required.
		 * Each given password, or a single null, is then tried in turn, and accepted keeps only
		 * the last answer.
		 */
		Client(String user, String... passwords) throws Exception {
			Socket s = new Socket(InetAddress.getLoopbackAddress(), (Integer) server.getServedSockets().get(0));
			mux = new Multiplexer(s.getInputStream(), s.getOutputStream(), CHANNELS);
			for (int i = 0; i < CHANNELS; i++) {
				in[i] = new MessageReader(mux.getInputStream(i));
				out[i] = new MessageWriter(mux.getOutputStream(i));
			}
			assertEquals(PasswordStorage.REQUIRED, in[CH_CONTROL].read().getAsBoolean(1));
			for (String pass : passwords.length == 0 ? new String[] {null} : passwords) {
				accepted = ask(CH_CONTROL, CONNECT_LOGIN, user, pass).getAsBoolean(0);
			}
		}

		/**
		 * Assumes the reply is the next message on the same channel.
		 */
		Message ask(int ch, int type, Object... fields) throws Exception {
			send(ch, type, fields);
			return in[ch].read();
		}

		/**
		 * Fields are appended according to their runtime type. Any other object is cast to String,
		 * so other types throw ClassCastException, and null falls through to the String overload.
		 */
		void send(int ch, int type, Object... fields) throws Exception {
			Message m = new Message(type);
			for (Object o : fields) {
				if (o instanceof Message) m.append((Message) o);
				else if (o instanceof Long) m.append((Long) o);
				else if (o instanceof Integer) m.append((Integer) o);
				else if (o instanceof Boolean) m.append((Boolean) o);
				else m.append((String) o);
			}
			out[ch].write(m);
		}
	}

	@Before
	public void start() throws Exception {
		server = new SDesktopServerController(0, 0, InetAddress.getLoopbackAddress());
	}

	@After
	public void stop() {
		server.stop();
		PasswordStorage.REQUIRED = false;
		PasswordStorage.PASSWORD = null;
	}

	byte[] randomFile(File f, int len) throws Exception {
		byte[] b = new byte[len];
		// Seeding with the length makes the content depend only on the length, so repeated runs
		// get the same bytes.
		new Random(len).nextBytes(b);
		Files.write(f.toPath(), b);
		return b;
	}

	@Test(timeout = 20000)
	public void ftpMainChannel() throws Exception {
		Client c = new Client("tech");
		File dir = tmp.newFolder();
		String d = dir.getPath();
		randomFile(new File(dir, "a.bin"), 3000);

		// The request codes are used as bare numbers. These first four replies give the volume
		// list, the separator, an existing folder and the size of a.bin.
		assertEquals("|D:|/", c.ask(CH_FTP, 458753).get(0));
		assertEquals(File.separator, c.ask(CH_FTP, 458754).get(0));
		assertTrue(new File((String) c.ask(CH_FTP, 458784).get(0)).isDirectory());
		assertEquals(3000L, c.ask(CH_FTP, 458791, d + "/a.bin").get(0));

		c.ask(CH_FTP, 458787, d, "sub/deeper");
		c.ask(CH_FTP, 458788, d, "a.bin", "b.bin");
		Message list = c.ask(CH_FTP, 458755, d);
		// After the two requests above, the folder holds exactly sub and b.bin. Each entry carries
		// the name, the size, the modification time and a folder flag, in that order.
		assertEquals(2, list.length());
		for (int i = 0; i < 2; i++) {
			Message e = (Message) list.get(i);
			boolean folder = e.get(0).equals("sub");
			assertEquals(folder ? "sub" : "b.bin", e.get(0));
			assertEquals(folder, e.get(3));
			if (!folder) assertEquals(3000L, e.get(1));
			assertEquals(new File(dir, (String) e.get(0)).lastModified(), e.get(2));
		}

		// CRC of the first bytes: same for a copy with the same start, different after a change
		byte[] crc = (byte[]) c.ask(CH_FTP, 458771, d, "b.bin", 0L, 1000L).get(0);
		assertArrayEquals(FTPUtil.getCRC64(new File(dir, "b.bin"), 1000), crc);
		assertEquals(8, crc.length);
		File copy = new File(dir, "c.bin");
		// c.bin is the first 1500 bytes of b.bin. Its first 1000 bytes therefore give the same
		// CRC, a length of 1001 gives a different one, and 2000, past its end, gives an empty
		// array.
		Files.write(copy.toPath(), Arrays.copyOf(Files.readAllBytes(new File(dir, "b.bin").toPath()), 1500));
		assertArrayEquals(crc, (byte[]) c.ask(CH_FTP, 458771, d, "c.bin", 0L, 1000L).get(0));
		assertFalse(Arrays.equals(crc, (byte[]) c.ask(CH_FTP, 458771, d, "c.bin", 0L, 1001L).get(0)));
		assertEquals(0, ((byte[]) c.ask(CH_FTP, 458771, d, "c.bin", 0L, 2000L).get(0)).length);

		c.ask(CH_FTP, 458772, d, "sub");
		// The folder is removed together with the deeper folder inside it.
		assertFalse(new File(dir, "sub").exists());
		assertEquals(UNRECOGNISED, c.ask(CH_FTP, 458700).getType());

		if (!GraphicsEnvironment.isHeadless()) {
			final List<File> files = Collections.singletonList(copy);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
				public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
				public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(DataFlavor.javaFileListFlavor); }
				public Object getTransferData(DataFlavor f) { return files; }
			}, null);
			// With a file list on the system clipboard, the reply is the canonical path of the
			// file in it.
			assertEquals(copy.getCanonicalPath(), c.ask(CH_FTP, 458786).get(0));
		}
	}

	@Test(timeout = 30000)
	public void downloadUploadResumeAndCancel() throws Exception {
		Client c = new Client("tech");
		// Serves the CRC requests the upload needs over the two CRC channels of this client.
		FTPUtilServer util = new FTPUtilServer(c.in[CH_CRC_CLIENT], c.out[CH_CRC_CLIENT], c.in[CH_CRC_SERVER], c.out[CH_CRC_SERVER]);
		String remote = tmp.newFolder().getPath(), local = tmp.newFolder().getPath();
		// 3 << 20 is 3145728 bytes, so half is 1572864.
		byte[] data = randomFile(new File(remote, "big.bin"), 3 << 20);
		int half = data.length / 2;

		c.send(CH_FTP_GET, MSG.FTP_GET, local, remote, "big.bin");
		FTPUtil.receiveFile(0, c.in[CH_FTP_GET], null);
		assertArrayEquals(data, Files.readAllBytes(new File(local, "big.bin").toPath()));

		// onto a half-written copy only the rest comes
		Files.write(new File(local, "big.bin").toPath(), Arrays.copyOf(data, half));
		c.send(CH_FTP_GET, MSG.FTP_GET, local, remote, "big.bin");
		// Field 3 of the first reply is the resume offset, equal to the length of the half-written
		// copy. FTP_FILE_DATA messages follow until one of another type, whose flag reports
		// success.
		assertEquals((long) half, c.in[CH_FTP_GET].read().get(3));
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		Message m;
		while ((m = c.in[CH_FTP_GET].read()).getType() == FTP_FILE_DATA) rest.write((byte[]) m.get(0));
		assertTrue(m.getAsBoolean(0));
		assertArrayEquals(Arrays.copyOfRange(data, half, data.length), rest.toByteArray());

		// upload: a copy that matches gets the rest, one that differs gets everything
		Files.write(new File(local, "big.bin").toPath(), data);
		File up = new File(remote, "big.bin");
		for (int change = 0; change < 2; change++) {
			byte[] start = Arrays.copyOf(data, half);
			// XOR with 0 leaves the start intact. XOR with 1 changes byte 7, so the remote copy no
			// longer matches and everything is sent.
			start[7] ^= change;
			Files.write(up.toPath(), start);
			final long[] sent = new long[1];
			FTPUtil.putFile(0, Version.getEncodedCurrentVersion(), util, c.out[CH_FTP_PUT], local, remote, "big.bin", new boolean[1],
					new ImmediateFileTransferListener() {
						public void setFileLength(long len) { }
						public void fileDataReceived(byte[] dat) { sent[0] += dat.length; }
						public void finished() { }
					});
			assertEquals(change == 0 ? data.length - half : data.length, sent[0]);
			while (!Arrays.equals(data, Files.readAllBytes(up.toPath()))) Thread.sleep(50);
		}

		// cancel stops a download in progress
		byte[] huge = randomFile(new File(remote, "huge.bin"), 24 << 20);
		c.send(CH_FTP_GET, FTP_GET_NO_RESTART, local, remote, "huge.bin");
		assertEquals((long) huge.length, c.in[CH_FTP_GET].read().get(2));
		long got = ((byte[]) c.in[CH_FTP_GET].read().get(0)).length;
		// The cancel request on the FTP channel is answered with its own type. The download then
		// stops early with a final message whose flag is false.
		assertEquals(458770, c.ask(CH_FTP, 458770).getType());
		while ((m = c.in[CH_FTP_GET].read()).getType() == FTP_FILE_DATA) got += ((byte[]) m.get(0)).length;
		assertFalse(m.getAsBoolean(0));
		assertTrue(got < huge.length);
	}

	@Test(timeout = 20000)
	public void whiteboardGoesToTheOthersTagged() throws Exception {
		Client a = new Client("alice"), b = new Client("bob");
		// This first message never reaches the other client. The second one arrives tagged with
		// the sender's name and host.
		a.send(CH_WHITEBOARD, 393218, "dropped");
		a.send(CH_WHITEBOARD, 393217, "line 1,2,3,4");
		Message got = b.in[CH_WHITEBOARD].read();
		assertEquals(393217, got.getType());
		assertEquals("line 1,2,3,4", got.get(0));
		assertEquals("alice (" + server.getUserHost("alice") + ")", got.get(1));
		b.send(CH_WHITEBOARD, 393217, "from bob");
		assertEquals("from bob", a.in[CH_WHITEBOARD].read().get(0));
	}

	@Test(timeout = 20000)
	public void machinePasswordIsAsked() throws Exception {
		PasswordStorage.PASSWORD = "s3cret";
		PasswordStorage.REQUIRED = true;
		// The passwords are tried in order: wrong, none, then right. Only the last result counts.
		Client c = new Client("tech", "wrong", null, "s3cret");
		assertTrue(c.accepted);
		assertEquals(File.separator, c.ask(CH_FTP, 458754).get(0));
		// The comparison is case-sensitive, so the upper-case password is refused.
		assertFalse(new Client("tech", "S3CRET").accepted);
	}

	@Test(timeout = 30000)
	public void inputAndScreen() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final JTextField field = new JTextField(20);
		final JFrame frame = new JFrame("input");
		SwingUtilities.invokeAndWait(() -> {
			frame.add(field);
			frame.setBounds(100, 100, 300, 80);
			frame.setVisible(true);
		});
		try {
			Client c = new Client("tech");
			Message size = c.ask(CH_INPUT, INPUT_SCREEN_SIZE);
			int w = size.getAsInt(2), h = size.getAsInt(3);
			Message tiles = c.ask(CH_INPUT, INPUT_GET_TILES, true);
			assertEquals(w, tiles.getAsInt(2));
			// The tile reply has 6 leading fields plus one per 128-px tile, rounded up. For
			// example, 1920x1080 gives 15 * 9 = 135 tiles, so 141 fields.
			assertEquals(6 + ((w + 127) / 128) * ((h + 127) / 128), tiles.length());
			Message last = (Message) tiles.get(tiles.length() - 1);
			BufferedImage png = ImageIO.read(new ByteArrayInputStream((byte[]) last.get(2)));
			// The last tile is clipped to the width left after its x offset. Field 6, the first
			// tile, is at most 128 px high.
			assertEquals(w - last.getAsInt(0), png.getWidth());
			assertEquals(Math.min(128, h), ImageIO.read(new ByteArrayInputStream(
					(byte[]) ((Message) tiles.get(6)).get(2))).getHeight());

			// Gives the window time to appear before its screen position is read.
			Thread.sleep(500);
			Point p = field.getLocationOnScreen();
			// The click gives the field focus, so the typed text lands in it.
			c.ask(CH_INPUT, INPUT_MOUSE_DOWN, p.x + 10, p.y + 5, InputEvent.BUTTON1_MASK);
			c.ask(CH_INPUT, INPUT_MOUSE_UP, p.x + 10, p.y + 5, InputEvent.BUTTON1_MASK);
			c.ask(CH_INPUT, INPUT_TYPE_TEXT, "Hello, World! (a+b)");
			for (int i = 0; i < 50 && !field.getText().equals("Hello, World! (a+b)"); i++) Thread.sleep(100);
			assertEquals("Hello, World! (a+b)", field.getText());

			// only what changed comes again
			assertTrue(c.ask(CH_INPUT, INPUT_GET_TILES, false).length() < tiles.length());
		} finally {
			frame.dispose();
		}
	}
}
