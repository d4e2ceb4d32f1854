/*
 * Drives a LightweightClientUserInterface through handleQuery, giving it the same parameter map a
 * browser request would, and checks what comes back: the HTML pages, the tile updates, input sent
 * to a real window, the colour and hardware settings, file browsing and the machine-password flow.
 * One SDesktopServerController on the loopback address is shared by all tests. Each test gets its
 * own Controller, which connect() attaches to that server, and end() terminates it and disposes
 * any frame. Screen tests show a coloured window on the real display and poll tile 202 until that
 * colour appears.
 */
package com.syrorio.sdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.shelp.proxy.HttpResponse;
import com.syrorio.shelp.util.PasswordStorage;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mobile and demo pages of a remote screen: a LightweightClientUserInterface whose Controller
 * is connected to the remote desktop server, on this machine's display, asked as the host asks it.
 */
public class LightweightClientUserInterfaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static so that one server lives for the whole class. It stays null when the class is skipped
	 * on a headless machine, which is why stopServer checks for null.
	 */
	static SDesktopServerController server;

	/**
	 * JUnit builds a new instance for every test method, so each test starts with an unconnected
	 * Controller.
	 */
	Controller con = new Controller();
	JFrame frame;

	@BeforeClass
	public static void startServer() throws Exception {
		// An assumption that fails in @BeforeClass marks every test in the class as skipped, not
		// failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The ports actually in use are read back through getServedSockets, not from these
		// arguments.
		server = new SDesktopServerController(0, 0, InetAddress.getLoopbackAddress());
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@After
	public void end() {
		// Runs even after a failed assertion, so a dropped connection never carries over into the
		// next test.
		con.terminate();
		if (frame != null) {
			frame.dispose();
		}
	}

	/**
	 * The demo flag picks the page variant. The demo page has no control buttons and ignores
	 * terminate (see terminateDemoAndMachinePassword).
	 */
	LightweightClientUserInterface connect(boolean demo) throws Exception {
		LightweightClientUserInterface ui = new LightweightClientUserInterface(con, "Test", demo);
		con.connect(ui, "127.0.0.1", (Integer) server.getServedSockets().get(0));
		return ui;
	}

	/**
	 * Pairs alternate key, value. An odd count throws ArrayIndexOutOfBoundsException. The name is
	 * always "Test", matching the name every UI here is built with.
	 */
	static HttpResponse query(LightweightClientUserInterface ui, String... pairs) {
		HashMap params = new HashMap();
		params.put("name", "Test");
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return ui.handleQuery(params);
	}

	/**
	 * A response carries either ready bytes in data or a printer that streams them. The assertion
	 * checks that getLength agrees with the number of bytes writeData really produced.
	 */
	static String body(HttpResponse r) throws Exception {
		if (r.printer == null) {
			return new String(r.data, "UTF-8");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		r.printer.writeData(out);
		assertEquals(r.printer.getLength(), out.size());
		return out.toString("UTF-8");
	}

	/**
	 * Polls every 50 ms for up to 5 s and then fails with "timed out". Exceptions thrown by the
	 * condition propagate at once.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	JPanel showPanel(Color c) {
		frame = new JFrame();
		frame.setUndecorated(true);
		JPanel panel = new JPanel();
		panel.setBackground(c);
		frame.add(panel);
		// Tiles are 128 px, so this window covers screen x and y from 256 to 511. Tile column 2,
		// row 2 spans 256 to 383, and its middle pixel (64,64) at screen (320,320) falls inside
		// the panel.
		frame.setBounds(256, 256, 256, 256);
		frame.setVisible(true);
		return panel;
	}

	static String[] update(LightweightClientUserInterface ui, String t) throws Exception {
		// Strips brackets, parentheses, semicolons and quotes from the script reply and splits on
		// commas. The result is key/image pairs followed by trailing fields; the element third
		// from the end is the timestamp the tests send on the next poll. "0" asks for everything.
		return body(query(ui, "t", t)).replaceAll("[(\\[\\]);']", "").split(",");
	}

	/** The colour of the middle of the tile at column 2, row 2 (key 202), from a tile update. */
	static int tile202(LightweightClientUserInterface ui) throws Exception {
		String[] parts = update(ui, "0");
		// Stops short of the last five parts so that the trailing fields are never read as a
		// key/image pair.
		for (int i = 0; i + 1 < parts.length - 5; i += 2) {
			if (parts[i].equals("202")) {
				BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(parts[i + 1])));
				// The alpha byte is masked off so results compare directly with 0xRRGGBB
				// constants.
				return img.getRGB(64, 64) & 0xffffff;
			}
		}
		// -1 never equals a colour, so a tile not yet sent just keeps waitFor polling.
		return -1;
	}

	@Test(timeout = 20000)
	public void mobilePageShowsTheScreenAndFollowsAChange() throws Exception {
		final JPanel panel = showPanel(Color.RED);
		final LightweightClientUserInterface ui = connect(false);
		String page = body(query(ui));
		assertTrue(page.contains("<img style=\"display:block;\" id='202'"));
		assertTrue(page.contains("url = '/mobile?name=Test&t='+myDemoTimestamp"));
		assertTrue(page.contains("control_doubleclick"));
		assertTrue(page.trim().endsWith("</script>\n</body>\n</html>"));
		waitFor(() -> tile202(ui) == 0xff0000);
		panel.setBackground(Color.BLUE);
		waitFor(() -> tile202(ui) == 0x0000ff);
		// Polling with the timestamp of a full update returns fewer parts, because only tiles
		// changed since then are sent.
		String[] all = update(ui, "0");
		assertTrue(update(ui, all[all.length - 3]).length < all.length);
	}

	@Test(timeout = 30000)
	public void inputReachesTheWindow() throws Exception {
		frame = new JFrame();
		frame.setUndecorated(true);
		final JTextField field = new JTextField();
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		field.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// e.getX() is relative to the field. A click sent at p.x + 100 is therefore
				// recorded as "@100".
				events.add("press" + e.getButton() + "x" + e.getClickCount() + "@" + e.getX());
			}

			public void mouseReleased(MouseEvent e) {
				events.add("release" + e.getButton() + "@" + e.getX());
			}
		});
		field.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				events.add("key" + e.getKeyCode());
			}
		});
		frame.add(field);
		frame.setBounds(300, 300, 400, 40);
		frame.setVisible(true);
		LightweightClientUserInterface ui = connect(false);
		waitFor(() -> field.isShowing());
		Point p = field.getLocationOnScreen();
		String x = "" + (p.x + 100), x2 = "" + (p.x + 200), y = "" + (p.y + 20);

		query(ui, "control", "click", "x", x, "y", y);
		waitFor(() -> events.contains("release1@100"));
		events.clear();
		// Rightclick applies to the following click, which then arrives as button 3.
		query(ui, "control", "rightclick");
		query(ui, "control", "click", "x", x, "y", y);
		waitFor(() -> events.contains("release3@100"));
		Thread.sleep(600); // the double click below must not count this one
		events.clear();
		// In doubleclick mode the next click arrives with click count 2, recorded as
		// "press1x2@200".
		query(ui, "control", "doubleclick");
		query(ui, "control", "click", "x", x2, "y", y);
		waitFor(() -> events.contains("press1x2@200"));
		Thread.sleep(600);
		events.clear();
		// Leftdrag turns two clicks into one drag: a press at 100 and a release at 200, with no
		// events in between.
		query(ui, "control", "leftdrag");
		query(ui, "control", "click", "x", x, "y", y);
		query(ui, "control", "click", "x", x2, "y", y);
		waitFor(() -> events.contains("release1@200"));
		assertEquals("[press1x1@100, release1@200]", events.toString());

		field.setText("");
		query(ui, "control", "typing", "inputtext", "Hi there");
		waitFor(() -> field.getText().equals("Hi there"));
		// Shift stays held while modon is true, so VK_A types "A" and VK_B, after the release,
		// types "b".
		query(ui, "control", "VK_SHIFT", "modon", "true");
		query(ui, "control", "VK_A");
		query(ui, "control", "VK_SHIFT", "modon", "false");
		query(ui, "control", "VK_B");
		waitFor(() -> field.getText().equals("Hi thereAb"));
		query(ui, "control", "VK_ESCAPE");
		waitFor(() -> events.contains("key27"));
		events.clear();
		// The three KeyEvent codes checked here are VK_DELETE (127), VK_CONTROL (17) and VK_ALT
		// (18).
		query(ui, "control", "cad");
		waitFor(() -> events.contains("key127"));
		assertTrue(events.toString(), events.contains("key17") && events.contains("key18"));
	}

	/**
	 * Cuts the page just before the control's image and looks at the last <td> opened before it,
	 * which is the control's own cell. A missing control makes indexOf return -1 and substring
	 * throw.
	 */
	static boolean selected(String page, String control) {
		String td = page.substring(0, page.indexOf("<img id='control_" + control + "'"));
		return td.substring(td.lastIndexOf("<td")).contains("sh_downRadio");
	}

	@Test(timeout = 20000)
	public void colourAndHardwareSettings() throws Exception {
		// 200,100,50 is 0xc86432, the colour awaited once full colour is back.
		showPanel(new Color(200, 100, 50));
		final LightweightClientUserInterface ui = connect(false);
		String page = body(query(ui));
		assertTrue(selected(page, "fullcolor") && !selected(page, "mediumcolor"));
		assertTrue(selected(page, "hw_on") && !selected(page, "hw_off"));

		query(ui, "control", "mediumcolor");
		query(ui, "control", "hw_off");
		assertEquals(8, con.getColourDepth());
		assertFalse(con.getUseHardwareAcceleration());
		page = body(query(ui));
		assertTrue(selected(page, "mediumcolor") && !selected(page, "fullcolor"));
		assertTrue(selected(page, "hw_off") && !selected(page, "hw_on"));

		query(ui, "control", "blackandwhite");
		waitFor(() -> {
			int c = tile202(ui);
			// The colour is grey once red, green and blue are equal. The shifts are safe because
			// tile202 already masked the value to 24 bits. c > 0 also rules out the -1 returned
			// while no tile has arrived.
			return c > 0 && (c >> 16) == (c & 0xff) && (c >> 8 & 0xff) == (c & 0xff);
		});
		// Black and white does not move the colour radio: medium colour stays selected.
		assertTrue(selected(body(query(ui)), "mediumcolor"));

		query(ui, "control", "fullcolor");
		query(ui, "control", "hw_on");
		assertEquals(255, con.getColourDepth());
		assertTrue(con.getUseHardwareAcceleration());
		waitFor(() -> tile202(ui) == 0xc86432);
		page = body(query(ui));
		assertTrue(selected(page, "fullcolor") && selected(page, "hw_on"));
	}

	@Test(timeout = 20000)
	public void fileBrowserAndDownload() throws Exception {
		File dir = tmp.newFolder("remote");
		new File(dir, "b_folder").mkdir();
		byte[] dat = new byte[100000];
		new java.util.Random(3).nextBytes(dat);
		Files.write(new File(dir, "a_file.bin").toPath(), dat);
		LightweightClientUserInterface ui = connect(false);

		String volumes = body(query(ui, "ftp", ""));
		// The volume list is expected to show "/" with a link to /tmp, so these checks assume a
		// Unix-like temp folder.
		assertTrue(volumes, volumes.contains("<h2 style='display:inline'>/</h2>"));
		assertTrue(volumes.contains("ftp=%2Ftmp'>tmp</a>"));

		String path = dir.getPath();
		String list = body(query(ui, "ftp", path));
		String enc = URLEncoder.encode(path, "UTF-8");
		assertTrue(list.contains("ftp=" + URLEncoder.encode(dir.getParent(), "UTF-8") + "'>(Parent folder)</a>"));
		int folder = list.indexOf("ftp=" + enc + "%2Fb_folder'>b_folder</a>");
		int file = list.indexOf("download=" + enc + "%2Fa_file.bin'>a_file.bin</a>");
		assertTrue(list, folder > 0 && file > folder);
		// 100000 bytes / 1024 = 97.66, shown rounded as "97.7 KB".
		assertTrue(list.contains("97.7 KB"));

		HttpResponse r = query(ui, "download", path + "/a_file.bin");
		assertEquals("attachment; filename=a_file.bin;", r.contentDisposition);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(dat.length, r.printer.getLength());
		r.printer.writeData(out);
		assertArrayEquals(dat, out.toByteArray());
	}

	@Test
	public void aTileNotYetReceivedIsPlainGrey() throws Exception {
		// A null controller is enough here, because only setScreenSize, setScreenPng and
		// handleQuery are used.
		LightweightClientUserInterface ui = new LightweightClientUserInterface(null, "Test", true);
		ui.setScreenSize(0, 0, 300, 200, 1);
		HttpResponse r = query(ui, "z", "101");
		assertEquals("image/png", r.mime);
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.data));
		// A 300x200 screen with no PNG received yet still answers a tile request, with a plain
		// grey image.
		assertEquals(0x464646, img.getRGB(0, 0) & 0xffffff);
	}

	@Test
	public void aPollAfterAResizeAndOneNewTileSendsThatTileAlone() throws Exception {
		LightweightClientUserInterface ui = new LightweightClientUserInterface(null, "Test", true);
		ui.setScreenSize(0, 0, 256, 256, 1);
		for (int i = 0; i < 4; i++) {
			// i % 2 and i / 2 place the four 128-px tiles of a 256x256 screen at (0,0), (128,0),
			// (0,128) and (128,128).
			ui.setScreenPng(i % 2 * 128, i / 2 * 128, new byte[] { 'A' });
		}
		ui.setScreenSize(0, 0, 256, 250, 1);
		ui.setScreenPng(0, 0, new byte[] { 'B' });
		String[] all = update(ui, "0");
		// After the resize, only the tile at column 0, row 0 (key 0) changed. The poll after the
		// full update must start with that tile and its new bytes rather than resend all four.
		assertEquals("[0, B, 0, 0]", Arrays.toString(Arrays.copyOf(update(ui, all[all.length - 3]), 4)));
	}

	@Test(timeout = 20000)
	public void mainRunsItsTimingLoops() throws Exception {
		PrintStream was = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured so the printed timing lines can be matched. The finally block
		// restores System.out even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			LightweightClientUserInterface.main(new String[0]);
		} finally {
			System.setOut(was);
		}
		String printed = out.toString();
		assertTrue(printed, printed.matches("(?s)Fetch changed list\\.\\.\\.\\d+ per second\n"
				+ "Changed list: \\(\\d+\\) 0,16,1,16,.*,15,16,0,0,\\d+,200,1\nSet PNGs\\.\\.\\.\\d+ per second\n"));
	}

	@Test(timeout = 20000)
	public void terminateDemoAndMachinePassword() throws Exception {
		showPanel(Color.GREEN);
		// These are static fields. The finally block resets them so that later tests do not
		// inherit a required password.
		PasswordStorage.PASSWORD = "s3cret";
		PasswordStorage.REQUIRED = true;
		final LightweightClientUserInterface ui = new LightweightClientUserInterface(con, "Test", true);
		try {
			// Connecting waits for the password to be settled, so it runs on its own thread while
			// the test answers the prompt. Its exceptions are dropped.
			new Thread() {
				public void run() {
					try {
						con.connect(ui, "127.0.0.1", (Integer) server.getServedSockets().get(0));
					} catch (Exception e) {
					}
				}
			}.start();
			waitFor(() -> ui.machinePasswordRequired());
			ui.setMachinePassword("wrong");
			// A wrong password leads to another prompt, and the controller stays disconnected.
			waitFor(() -> ui.machinePasswordRequired());
			assertFalse(con.isConnected());
			ui.setMachinePassword("s3cret");
			waitFor(() -> tile202(ui) == 0x00ff00);
		} finally {
			PasswordStorage.REQUIRED = false;
			PasswordStorage.PASSWORD = null;
		}
		String page = body(query(ui));
		assertTrue(page.contains("hideControlButton();"));
		assertFalse(page.contains("id='control_") || page.contains("mouseClick"));
		// On the demo page terminate is ignored. The same request from a mobile-page UI sharing
		// the controller does disconnect.
		query(ui, "control", "terminate");
		assertTrue(con.isConnected());

		LightweightClientUserInterface mobile = new LightweightClientUserInterface(con, "Test", false);
		query(mobile, "control", "terminate");
		assertFalse(con.isConnected());
		// Once disconnected, the server forgets the host recorded for the OS user running the
		// test.
		waitFor(() -> server.getUserHost(System.getProperty("user.name")) == null);
	}
}
