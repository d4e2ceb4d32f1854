/*
 * Drives the service configuration window the way a user would and checks what it saves, shows and
 * tests. Modal dialogs are answered by answer on a background thread, which must be started before
 * the action that opens them, because edt runs that action through invokeAndWait and stays blocked
 * while a modal dialog is up. Actions on the form run on the event thread through edt, and typing
 * goes through type so the key listeners on each field run. Exiting the program is checked in a
 * separate VM started by fork, where Driver scripts main and prints what it saw for the test to
 * match.
 */
package com.syrorio.sgateway;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

import standin.CentralServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleGatewayServiceConfigureTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Dialogs already claimed by an answer thread, compared by identity; the set is static so a
	 * later answer thread skips dialogs an earlier one took, and a dialog stays claimed for the
	 * life of the VM.
	 */
	static final Set<Window> handled = Collections.newSetFromMap(new IdentityHashMap<Window,Boolean>());

	/** Answers the next modal dialogs in turn (for 20 s at most): fill (if any) sees each, then the named button is pressed. Gives "title|message" of each. */
	static List<String> answer(final Consumer<JDialog> fill, final String... buttons)
	{
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		Thread t = new Thread(() -> {
			// One 20 s deadline covers all the buttons together, not each dialog; once it passes
			// the thread quits and any remaining dialogs stay open.
			long end = System.currentTimeMillis()+20000;
			for (String b : buttons) {
				JDialog d = null;
				while (d == null) {
					for (Window w : Window.getWindows()) {
						// handled.add both tests and claims the dialog in one step.
						if (w instanceof JDialog && w.isShowing() && handled.add(w)) {d = (JDialog)w;}
					}
					// The sleep also runs after a dialog is found, so the search below starts at
					// least 50 ms after the dialog showed; an interrupt ends the thread quietly.
					try {Thread.sleep(50);} catch (InterruptedException e) {return;}
					if (System.currentTimeMillis() > end) {return;}
				}
				JOptionPane op = find(d, JOptionPane.class, null);
				// Records e.g. "Save Changes|Save any changes?"; a dialog without a JOptionPane
				// gives "title|".
				seen.add(d.getTitle()+"|"+(op == null ? "" : op.getMessage()));
				if (fill != null) {fill.accept(d);}
				final AbstractButton button = find(d, AbstractButton.class, b);
				// The click is handed to the event thread, since this thread is not it.
				SwingUtilities.invokeLater(() -> button.doClick());
			}
		});
		t.setDaemon(true);
		t.start();
		// The list fills in as dialogs appear; each entry is added before its button is pressed,
		// so it is present once the action that opened the dialog has returned.
		return seen;
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Container c, Class<T> type, String text)
	{
		// Depth-first search in component order, so the first match in that order wins.
		for (Component k : c.getComponents()) {
			// A non-null text is compared through AbstractButton.getText, so text may only be
			// given for button types.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton)k).getText()))) {return (T)k;}
			if (k instanceof Container) {T t = find((Container)k, type, text); if (t != null) {return t;}}
		}
		return null;
	}

	static <T> T edt(Callable<T> c) throws Exception
	{
		final Object[] r = new Object[1];
		// A checked exception from c is wrapped so it can leave the Runnable; invokeAndWait then
		// rethrows it inside an InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {try {r[0] = c.call();} catch (Exception e) {throw new RuntimeException(e);}});
		return (T)r[0];
	}

	/** Types as a user would: the text, then the key release the field's listeners act on. */
	static void type(JTextComponent f, String text)
	{
		f.setText(text);
		// setText fires no key events, so each key listener is called directly with a synthetic
		// release of 'a' after the text is set.
		for (KeyListener k : f.getKeyListeners()) {k.keyReleased(new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));}
	}

	static void add(SimpleGatewayServiceConfigure c, String host, String port, boolean udp) throws Exception
	{
		// Fills the add-server dialog, taking its first text field in component order as the host
		// and the second as the port.
		answer(d -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			collect(d, fields);
			fields.get(0).setText(host);
			fields.get(1).setText(port);
			if (udp) {find(d, JRadioButton.class, "UDP, with TCP (HTTP) beside it").setSelected(true);}
		}, "OK");
		// Clicking Add on the event thread blocks in edt until the answer thread presses OK.
		edt(() -> {c.add.doClick(); return null;});
	}

	static void collect(Container c, List<JTextField> out)
	{
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField) {out.add((JTextField)k);}
			else if (k instanceof Container) {collect((Container)k, out);}
		}
	}

	static List<String> servers(SimpleGatewayServiceConfigure c)
	{
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < c.urls.getModel().getSize(); i++) {l.add((String)c.urls.getModel().getElementAt(i));}
		return l;
	}

	/** Started in a forked VM from an empty folder: main, then Exit with Cancel, then Exit with Yes. With a proxy port as argument: Save, Exit with Yes, then Exit with No. */
	public static class Driver
	{
		public static void main(String[] args) throws Exception
		{
			// Started from an empty folder, main first reports that the settings could not be
			// read; this presses OK and keeps the message for the printed line.
			final List<String> readError = answer(null, "OK");
			new Thread(() -> {
				try {
					// Polls until main, which runs on the calling thread below, has built and
					// shown the window.
					while (SimpleGatewayServiceConfigure.configure == null || !SimpleGatewayServiceConfigure.configure.isShowing()) {Thread.sleep(50);}
					SimpleGatewayServiceConfigure c = SimpleGatewayServiceConfigure.configure;
					if (args.length > 0) {
						// Expected order: the bad port refuses Save with an error, Exit asks to
						// save, Yes tries to save and fails again, and the window stays open.
						List<String> yes = answer(null, "OK", "Yes", "OK");
						edt(() -> {c.proxy.doClick(); type(c.port, args[0]); c.save.doClick(); c.quit.doClick(); return null;});
						System.out.println("stayed after "+yes);
						// No at the second Exit leaves without saving.
						answer(null, "No");
						edt(() -> {c.quit.doClick(); return null;});
						return;
					}
					// The tests match this printed line, so its wording must follow their expected
					// text.
					System.out.println("opened after "+readError+" with "+c.name.getText()+", "+servers(c).size()+" servers, save "+c.save.isEnabled());
					edt(() -> {type(c.name, "Forked"); return null;});
					// Cancel at Exit keeps the window open; the later Yes saves the typed name.
					List<String> cancel = answer(null, "Cancel");
					edt(() -> {c.quit.doClick(); return null;});
					System.out.println("stayed after "+cancel);
					answer(null, "Yes");
					edt(() -> {c.quit.doClick(); return null;});
				} catch (Exception e) {e.printStackTrace();}
			}).start();
			// The forked VM must end with exit code 0 for fork to accept its run.
			SimpleGatewayServiceConfigure.main(args);
		}
	}

	/** Runs Driver with args in dir until it exits (50 s at most); gives its output. */
	static String fork(File dir, String... args) throws Exception
	{
		// Reuses this VM's java and class path, so the forked VM finds both Driver and the code
		// under test.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home")+"/bin/java", "-cp", System.getProperty("java.class.path"), Driver.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// A Driver that hangs, for example on an unanswered dialog, is killed after 50 s and the
		// test fails.
		boolean ended = p.waitFor(50, TimeUnit.SECONDS);
		if (!ended) {p.destroyForcibly();}
		assertTrue(ended);
		// With stderr merged, a stack trace printed by Driver appears in the assertion message.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test(timeout = 60000)
	public void mainOpensWithDefaultsAndExitPromptsToSave() throws Exception
	{
		File dir = tmp.getRoot();
		String out = fork(dir);
		assertTrue(out, out.contains("opened after [Configuration File Error|The service's settings could not be read. The default settings are shown.] with My Computer, 0 servers, save false"));
		assertTrue(out, out.contains("stayed after [Save Changes|Save any changes?]"));
		// Saving also writes default_translation.txt in the working folder.
		assertTrue(new File(dir, "default_translation.txt").length() > 0);

		// Saved by Yes with no proxy and no machine password: both load unticked.
		SimpleGatewayServiceConfigure c = edt(() -> new SimpleGatewayServiceConfigure(new File(dir, "serviceconfig.xml")));
		assertEquals("Forked", c.name.getText());
		assertFalse(c.proxy.isSelected());
		assertFalse(c.usempass.isSelected());
		assertFalse(c.host.isEnabled());
	}

	@Test(timeout = 60000)
	public void failedSaveKeepsChangesAndYesAtExitStaysOpen() throws Exception
	{
		// Passes 80a as the proxy port, which is not a number.
		String out = fork(tmp.getRoot(), "80a");
		assertTrue(out, out.contains("stayed after [Configuration Error|The proxy port must be a number., Save Changes|Save any changes?, Configuration Error|The proxy port must be a number.]"));
		// Neither save attempt may write the file, even though Yes was pressed at Exit.
		assertFalse(new File(tmp.getRoot(), "serviceconfig.xml").exists());
	}

	@Test(timeout = 20000)
	public void editSaveAndReloadGivesTheSameValues() throws Exception
	{
		File f = new File(tmp.getRoot(), "serviceconfig.xml");
		// The file does not exist yet, so loading shows the read error first; this answers it.
		answer(null, "OK");
		SimpleGatewayServiceConfigure c = edt(() -> new SimpleGatewayServiceConfigure(f));
		edt(() -> {type(c.name, "Office PC"); return null;});
		add(c, "gw.invalid", "43005", false);
		add(c, "gw.invalid", "43006", true);
		// A full URL with an empty port is kept as typed.
		add(c, "https://other.invalid", "", false);
		assertEquals(List.of("http://gw.invalid:43005", "https://other.invalid", "udp://gw.invalid:43006"), servers(c));
		// Index 1 is the https entry, as the sorted list shows.
		edt(() -> {c.urls.setSelectedIndex(1); c.del.doClick(); return null;});
		assertEquals(List.of("http://gw.invalid:43005", "udp://gw.invalid:43006"), servers(c));

		edt(() -> {
			c.usempass.doClick();
			type(c.mpassFirst, "pw1");
			type(c.mpassSecond, "pw2");
			// Save stays disabled while the two password fields differ and is enabled once they
			// match.
			assertFalse(c.save.isEnabled());
			type(c.mpassSecond, "pw1");
			assertTrue(c.save.isEnabled());
			c.proxy.doClick();
			type(c.host, "127.0.0.1");
			type(c.port, "43080");
			c.login.doClick();
			type(c.user, "bob");
			type(c.pass, "secret");
			c.save.doClick();
			return null;
		});
		assertTrue(f.exists());

		SimpleGatewayServiceConfigure r = edt(() -> new SimpleGatewayServiceConfigure(f));
		assertEquals("Office PC", r.name.getText());
		assertEquals(servers(c), servers(r));
		assertTrue(r.usempass.isSelected());
		assertEquals("pw1", new String(r.mpassFirst.getPassword()));
		assertEquals("pw1", new String(r.mpassSecond.getPassword()));
		assertTrue(r.proxy.isSelected() && r.login.isSelected());
		assertEquals("127.0.0.1:43080 bob secret", r.host.getText()+":"+r.port.getText()+" "+r.user.getText()+" "+r.pass.getText());
		// A freshly loaded form has no unsaved changes, so Save starts disabled.
		assertFalse(r.save.isEnabled());
	}

	static List<String> test(SimpleGatewayServiceConfigure c, String url, String... buttons) throws Exception
	{
		List<String> seen = answer(null, buttons);
		// Passing false to setSelectedValue skips scrolling; Test acts on the selected URL.
		edt(() -> {c.urls.setSelectedValue(url, false); c.test.doClick(); return null;});
		return seen;
	}

	@Test(timeout = 30000)
	public void testButtonChecksHttpAndUdpAndRecordsFailures() throws Exception
	{
		// The central server's stand-in answers /version and the UDP echo; /page/ gives a page, not a version.
		HttpServer http = CentralServerStandIn.startHttp(0);
		http.createContext("/page/", x -> {x.sendResponseHeaders(200, 0); x.getResponseBody().write("<html>not here</html>".getBytes()); x.close();});
		int port = http.getAddress().getPort();
		DatagramSocket udp = CentralServerStandIn.startUdpEcho(port);
		int dead;
		// Binds a free port and closes it at once, so nothing is expected to listen there and the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {dead = s.getLocalPort();}
		String ok = "http://127.0.0.1:"+port, page = ok+"/page/", missing = ok+"/gone/", none = "http://127.0.0.1:"+dead;
		List<File> dumps = new ArrayList<File>();
		for (String u : new String[] {port+"_page", port+"_gone", ""+dead}) {
			dumps.add(new File("TEST_ERROR_INFO_http___127_0_0_1_"+u+"_version.txt"));
			dumps.add(new File("TEST_ERROR_PAGE_http___127_0_0_1_"+u+"_version.html"));
		}
		try {
			SimpleGatewayConfig config = new SimpleGatewayConfig();
			config.setName("Tester");
			config.setURLs(new String[] {ok, "udp://127.0.0.1:"+port, page, missing, none});
			File f = new File(tmp.getRoot(), "serviceconfig.xml");
			config.save(f, true);
			SimpleGatewayServiceConfigure c = edt(() -> new SimpleGatewayServiceConfigure(f));

			assertTrue(test(c, ok, "OK").get(0).startsWith("HTTP Connection Test Succeeded|"));
			List<String> seen = test(c, "udp://127.0.0.1:"+port, "OK", "OK");
			assertTrue(seen.get(0).startsWith("UDP Connection Test Succeeded|"));
			assertTrue(seen.get(1).startsWith("HTTP Connection Test Succeeded|"));
			// page ends with '/', so "version" is appended directly; none has no trailing slash,
			// so "/version" is added.
			assertTrue(test(c, page, "OK").get(0).contains("Unknown response from "+page+"version"));
			// dumps.get(1) is the HTML dump for the page URL; it holds the body exactly as served.
			assertEquals("<html>not here</html>", new String(Files.readAllBytes(dumps.get(1).toPath())));
			assertTrue(test(c, missing, "OK").get(0).contains("The page was not found at "+missing+"version"));
			assertTrue(test(c, none, "OK").get(0).contains("Failed to connect to "+none+"/version"));
			for (File d : dumps) {assertTrue(d.getName(), d.length() > 0);}
			assertTrue(c.test.isEnabled());
		} finally {
			// The dumps land in the working folder, not in tmp, so they are removed here.
			for (File d : dumps) {d.delete();}
			http.stop(0);
			udp.close();
		}
	}

	@Test(timeout = 20000)
	public void badProxyPortIsRefusedAndNothingSaved() throws Exception
	{
		File f = new File(tmp.getRoot(), "serviceconfig.xml");
		answer(null, "OK");
		SimpleGatewayServiceConfigure c = edt(() -> new SimpleGatewayServiceConfigure(f));
		// Only the port error dialog is expected, answered with OK.
		List<String> seen = answer(null, "OK");
		edt(() -> {c.proxy.doClick(); type(c.host, "127.0.0.1"); type(c.port, "80a"); c.save.doClick(); return null;});
		assertEquals("Configuration Error|The proxy port must be a number.", seen.get(0));
		assertFalse(f.exists());
	}

	@Test(timeout = 20000)
	public void inMemoryFormContinuesAndCancelsThroughTheListener() throws Exception
	{
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setName("Desk");
		config.setURLs(new String[] {"http://gw.invalid"});
		final List<String> calls = new ArrayList<String>();
		File f = new File(tmp.getRoot(), "serviceconfig.xml");
		SimpleGatewayServiceConfigure c = edt(() -> new SimpleGatewayServiceConfigure(f, config, new ServiceConfigureListener() {
			public void done() {calls.add("done");}
			public void cancelled() {calls.add("cancelled");}
		}, true));
		assertEquals("Desk", c.name.getText());
		// Built with a listener and true, the form leaves Save and Test out of any container; Done
		// and Cancel report to the listener instead.
		assertNull(c.save.getParent());
		assertNull(c.test.getParent());
		edt(() -> {c.done.doClick(); c.cancel.doClick(); return null;});
		assertEquals(List.of("done", "cancelled"), calls);
		// Neither Done nor Cancel writes the file in this mode.
		assertFalse(f.exists());
	}
}
