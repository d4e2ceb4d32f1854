/*
 * Runs the client side of a session over one socket that a Multiplexer splits into control, file,
 * file-get and input channels. connect must come first: it checks whether a password is needed,
 * repeats the login until accepted, learns the screen size and starts a daemon thread that polls
 * for tiles. Every later call is one request answered by one reply, serialised per channel by
 * locking its writer, so the screen thread, async command threads and user interface calls can
 * share the input channel. screen holds the remote origin used to turn remote coordinates into
 * local ones and back.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdemo.LightweightClientUserInterface;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;
import com.syrorio.utils.multiplex.Multiplexer;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.Base64;

/**
 * The client end of a remote desktop session (the server is SDesktopServerController): logs in,
 * giving the machine password the user interface is asked for when the server wants one, then
 * carries what the user interface asks for: files over the FTP channels, mouse and keys over the
 * input channel, and the remote screen, fetched as changed PNG tiles, back into the
 * ClientUserInterface. A connection that fails gives an UncheckedIOException to the caller.
 */
public class Controller implements MSG, GC {

	/**
	 * Pause between tile requests, also taken when polling is off, so the loop notices a
	 * disconnect.
	 */
	private static final int SCREEN_POLL_MS = 200;

	ClientUserInterface ui;
	String host;
	Socket socket;
	Multiplexer mux;

	/**
	 * One reader and writer pair per multiplexed channel, each pair used only through request or
	 * doImmediateFileGet.
	 */
	MessageReader ftpIn, getIn, inputIn;
	MessageWriter ftpOut, getOut, inputOut;

	volatile boolean connected = false;
	/**
	 * Read by the screen thread and set by callers, so both are volatile.
	 */
	volatile boolean continuousRequestScreen = true;
	volatile boolean resendScreen = true;

	/**
	 * Last known remote settings, refreshed by readSettings only while connected.
	 */
	boolean colour = true;
	int colourDepth = 255;
	boolean hardwareAcceleration = true;
	String separator;
	Rectangle screen = new Rectangle();
	/**
	 * Read from the size reply and passed along whenever the screen rectangle changes.
	 */
	int screenCount = 1;

	/**
	 * Connects and logs in, then keeps the user interface's screen current until the connection ends.
	 */
	public void connect(ClientUserInterface ui, String host, int port) throws IOException {
		this.ui = ui;
		this.host = host;
		socket = new Socket(host, port);
		mux = new Multiplexer(socket.getInputStream(), socket.getOutputStream(), CHANNELS);
		ftpIn = new MessageReader(mux.getInputStream(CH_FTP));
		ftpOut = new MessageWriter(mux.getOutputStream(CH_FTP));
		getIn = new MessageReader(mux.getInputStream(CH_FTP_GET));
		getOut = new MessageWriter(mux.getOutputStream(CH_FTP_GET));
		inputIn = new MessageReader(mux.getInputStream(CH_INPUT));
		inputOut = new MessageWriter(mux.getOutputStream(CH_INPUT));

		// The control channel is used only for the login exchange below.
		MessageReader in = new MessageReader(mux.getInputStream(CH_CONTROL));
		MessageWriter out = new MessageWriter(mux.getOutputStream(CH_CONTROL));
		// The server speaks first; element 1 of its greeting says whether a password is needed.
		boolean passwordRequired = in.read().getAsBoolean(1);
		while (true) {
			Message login = new Message(CONNECT_LOGIN);
			login.append(System.getProperty("user.name"));
			// Without a required password the field is null, and the loop asks the user interface
			// again after each refusal.
			login.append(passwordRequired ? ui.requestMachinePassword() : null);
			out.write(login);
			// Element 0 of the reply tells whether the login was accepted; only acceptance ends
			// the loop.
			if (in.read().getAsBoolean(0)) {
				break;
			}
			System.out.println("[Controller] machine password refused");
		}
		connected = true;
		ui.setConnected(true, host);

		Message size = input(new Message(INPUT_SCREEN_SIZE));
		screenCount = size.getAsInt(4);
		// Reply layout: x, y, width and height of the remote screen, then the screen count at
		// index 4.
		screen = new Rectangle(size.getAsInt(0), size.getAsInt(1), size.getAsInt(2), size.getAsInt(3));
		ui.setScreenSize(screen.x, screen.y, screen.width, screen.height, screenCount);

		Thread t = new Thread("ControllerScreenThread") {
			public void run() {
				requestScreenLoop();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public boolean isConnected() {
		return connected;
	}

	private void requestScreenLoop() {
		try {
			while (connected) {
				if (continuousRequestScreen || resendScreen) {
					Message m = new Message(INPUT_GET_TILES);
					// The flag is cleared after being sent, so a resend request made during the
					// round trip asks for the whole screen on the next turn.
					m.append(resendScreen);
					resendScreen = false;
					Message tiles = input(m);
					// The first four values give the current remote rectangle; a change is passed
					// to the user interface before any tiles.
					Rectangle r = new Rectangle(tiles.getAsInt(0), tiles.getAsInt(1), tiles.getAsInt(2), tiles.getAsInt(3));
					if (!r.equals(screen)) {
						screen = r;
						ui.setScreenSize(r.x, r.y, r.width, r.height, screenCount);
					}
					// Pointer position arrives in remote coordinates and is made relative to the
					// screen origin.
					ui.setPointerLocation(tiles.getAsInt(4) - r.x, tiles.getAsInt(5) - r.y);
					// From index 6, each element is a tile message of x, y and PNG bytes.
					for (int i = 6; i < tiles.length(); i++) {
						Message tile = (Message) tiles.get(i);
						byte[] png = (byte[]) tile.get(2);
						if (LightweightClientUserInterface.EMBED_IMAGES) {
							// With EMBED_IMAGES the PNG goes on as Base64 text bytes.
							png = Base64.getEncoder().encode(png);
						}
						ui.setScreenPng(tile.getAsInt(0), tile.getAsInt(1), png);
					}
				}
				Thread.sleep(SCREEN_POLL_MS);
			}
		} catch (Exception e) {
			if (connected) {
				System.out.println("[Controller] connection to " + host + " lost: " + e);
			}
		}
		// Reached after a failure or after connected was cleared, so the session always closes.
		closeConnection();
	}

	/**
	 * One request on a channel that answers every request in order.
	 */
	private Message request(MessageReader in, MessageWriter out, Message m) {
		// Locking the writer keeps each request paired with its own reply when several threads use
		// one channel.
		synchronized (out) {
			try {
				out.write(m);
				Message ret = in.read();
				// An UNRECOGNISED reply is logged and still returned, so callers read its fields
				// as they are.
				if (ret.getType() == UNRECOGNISED) {
					System.out.println("[Controller] request " + m.getType() + " refused: " + (ret.length() > 0 ? ret.get(0) : ""));
				}
				return ret;
			} catch (IOException e) {
				// IOException becomes unchecked so the public methods need not declare it.
				throw new UncheckedIOException(e);
			}
		}
	}

	private Message input(Message m) {
		return request(inputIn, inputOut, m);
	}

	private Message ftp(int type, String path) {
		Message m = new Message(type);
		// A null path sends a message with no elements, as FTP_ROOTS and FTP_SEPARATOR need.
		if (path != null) {
			m.append(path);
		}
		return request(ftpIn, ftpOut, m);
	}

	private void input(int type, int a, int b, int c, int count) {
		Message m = new Message(type);
		// count picks how many values are appended: 3 for mouse events (x, y, buttons), 1 for keys
		// (key code).
		int[] values = { a, b, c };
		for (int i = 0; i < count; i++) {
			m.append(values[i]);
		}
		input(m);
	}

	public void closeConnection() {
		// Only a session that was connected reports the change, so calling this twice tells the
		// user interface once.
		boolean was = connected;
		connected = false;
		if (mux != null) {
			mux.close();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		if (was && ui != null) {
			ui.setConnected(false, host);
		}
	}

	/**
	 * Ends the session for good: the connection closes and the screen is no longer fetched.
	 */
	public void terminate() {
		continuousRequestScreen = false;
		closeConnection();
	}

	// ------------------------------------------------------------------ files

	public String[] getRemoteVolumes() {
		Message m = ftp(FTP_ROOTS, null);
		String[] ret = new String[m.length()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = m.getAsString(i);
		}
		return ret;
	}

	public String getRemoteSeparator() {
		if (separator == null) {
			// Asked once per Controller, then served from the field.
			separator = ftp(FTP_SEPARATOR, null).getAsString(0);
		}
		return separator;
	}

	public FileEntry[] getRemoteDir(String dir) {
		Message m = ftp(FTP_LIST, dir);
		FileEntry[] ret = new FileEntry[m.length()];
		for (int i = 0; i < ret.length; i++) {
			Message e = (Message) m.get(i);
			// Each entry gives name, a long at 1 and a boolean at 3; element 2 is not read.
			ret[i] = new FileEntry(e.getAsString(0), e.getAsLong(1), e.getAsBoolean(3));
		}
		return ret;
	}

	public long getFileSize(String path) {
		return ftp(FTP_SIZE, path).getAsLong(0);
	}

	/**
	 * Fetches remotedir/remotefile whole and hands its bytes to the listener as they arrive;
	 * returns when the transfer has ended.
	 */
	public void doImmediateFileGet(String remotedir, String remotefile, ImmediateFileTransferListener listener) {
		// Locks the get writer for the whole transfer, so a second get waits until this stream of
		// replies has ended.
		synchronized (getOut) {
			try {
				Message m = new Message(FTP_GET_NO_RESTART);
				m.append("");
				m.append(remotedir);
				m.append(remotefile);
				getOut.write(m);
				m = getIn.read();
				// The first reply carries the file length at index 2.
				listener.setFileLength(m.getAsLong(2));
				// Data messages continue until a message of any other type arrives, which ends the
				// transfer.
				while ((m = getIn.read()).getType() == FTP_FILE_DATA) {
					listener.fileDataReceived((byte[]) m.get(0));
				}
				listener.finished();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	// ------------------------------------------------------------------ input

	public void sendMouseDown(int x, int y, int buttons, int flags) {
		// Local coordinates are shifted by the remote screen origin before sending.
		input(INPUT_MOUSE_DOWN, screen.x + x, screen.y + y, buttons, 3);
	}

	public void sendMouseUp(int x, int y, int buttons, int flags) {
		input(INPUT_MOUSE_UP, screen.x + x, screen.y + y, buttons, 3);
	}

	public void sendKeyDown(int keyCode, int keyChar, int modifiers) {
		input(INPUT_KEY_DOWN, keyCode, 0, 0, 1);
	}

	public void sendKeyUp(int keyCode, int keyChar, int modifiers) {
		input(INPUT_KEY_UP, keyCode, 0, 0, 1);
	}

	public void sendTypedCharacters(String text) {
		Message m = new Message(INPUT_TYPE_TEXT);
		m.append(text);
		input(m);
	}

	public void sendControlAltDelete() {
		input(new Message(INPUT_CTRL_ALT_DEL));
	}

	/**
	 * Sends a command on the input channel and hands its reply to the listener from another thread.
	 */
	public void doAsyncRemoteCommand(final IgnoredCommandResponseListener listener, final Message m) {
		new Thread("ControllerAsyncCommandThread") {
			public void run() {
				// Runs on its own thread, so an UncheckedIOException here ends only this thread
				// and reaches no caller.
				listener.commandResponse(input(m));
			}
		}.start();
	}

	// ------------------------------------------------------------------ screen and settings

	/**
	 * Reads the remote machine's colour and capture settings into colour, colourDepth and
	 * hardwareAcceleration; before the session is connected the last known values stay.
	 */
	private void readSettings() {
		if (connected) {
			// Reply layout: colour flag, depth, then the hardware flag.
			Message m = input(new Message(INPUT_GET_SETTINGS));
			colour = m.getAsBoolean(0);
			colourDepth = m.getAsInt(1);
			hardwareAcceleration = m.getAsBoolean(2);
		}
	}

	private void sendColour() {
		// Colour and depth always travel together, so each setter sends both current values.
		Message m = new Message(INPUT_SET_COLOUR);
		m.append(colour);
		m.append(colourDepth);
		input(m);
	}

	public void setColour(boolean colour) {
		this.colour = colour;
		sendColour();
	}

	public void setColourDepth(int depth) {
		this.colourDepth = depth;
		sendColour();
	}

	public int getColourDepth() {
		readSettings();
		return colourDepth;
	}

	public void setUseHardwareAcceleration(boolean on) {
		hardwareAcceleration = on;
		Message m = new Message(INPUT_SET_HARDWARE);
		m.append(on);
		input(m);
	}

	public boolean getUseHardwareAcceleration() {
		readSettings();
		return hardwareAcceleration;
	}

	/**
	 * The server sends its tiles unscaled, so there is nothing here to filter.
	 */
	public void setFiltering(int filtering) {
	}

	public void setContinuousRequestScreen(boolean on) {
		// When off, the loop keeps running and fetches only when a resend is requested.
		continuousRequestScreen = on;
	}

	/**
	 * The whole screen is fetched again (area null: the whole screen is all the server sends).
	 */
	public void requestScreenAsPngs(Rectangle area) {
		resendScreen = true;
	}

	public void requestScreenResend() {
		resendScreen = true;
	}

	public void notifyGrabRectangleHasChanged() {
		resendScreen = true;
	}
}
