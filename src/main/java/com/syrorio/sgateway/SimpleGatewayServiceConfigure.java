/*
 * Edits a gateway service configuration in a Swing panel: the computer's name, a list of server
 * addresses, an optional machine password, and an optional HTTP proxy with its own login. The
 * panel has two modes. With no config passed in, it loads and saves a config file and shows Save
 * and Exit buttons. With a config object passed in, it shows Continue and Cancel, which report
 * back to a ServiceConfigureListener. Each edit sets a static dirty flag that ExitListener reads
 * when the window closes. The Test button tries the selected server over UDP and then HTTP, and
 * writes diagnostic files when the check fails; main builds the standalone window around the
 * panel.
 */
package com.syrorio.sgateway;

import com.syrorio.ClientManagement;
import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sgateway.ui.ServerProtocolChoicePanel;
import com.syrorio.shelp.util.GlassTranslationDialog;
import com.syrorio.shelp.util.JFixedWidthPasswordField;
import com.syrorio.shelp.util.JFixedWidthTextField;
import com.syrorio.shelp.util.RelativeFont;
import com.syrorio.shelp.util.SwingUtil;
import com.syrorio.shelp.util.swing.customlaf.SimpleHelpLiquidLnfFrame;
import utils.swing.images.ImageLoader;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.gui.FixedToolbar;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.os.OSXAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import utils.swing.layout.GbPanel;
import utils.udp.bidirectional.UDPClient;
import utils.udp.bidirectional.UDPListener;
import utils.udp.bidirectional.UDPResponder;

public class SimpleGatewayServiceConfigure extends JPanel implements ActionListener
{
	/**
	 * Holds the server addresses behind the JList. updateList sorts this vector in place before it
	 * rebuilds the list model, so JList indices and URLS indices always line up, and the Remove
	 * and Test handlers rely on that.
	 */
	Vector URLS = new Vector();
	File configFile;
	JPanel namep;
	JTextField name;
	
	GbPanel urlp;
	JList urls;
	JButton add;
	JButton del;
	JButton save;
	JButton done;
	JButton cancel;
	JButton test;
	JButton quit;
	
	JTabbedPane extra;
	
	GbPanel mpassp;
	JCheckBox usempass;
	JLabel mpasslFirst;
	JLabel mpasslSecond;
	JPasswordField mpassFirst;
	JPasswordField mpassSecond;
	
	GbPanel pp;
	JCheckBox proxy;
	JLabel hostl;
	JTextField host;
	JLabel portl;
	JTextField port;
	JCheckBox login;
	JLabel userl;
	JTextField user;
	JLabel passl;
	JTextField pass;
	
	JPanel main;
	JPanel buttonsPanel;
	
	ServiceConfigureListener listener;
	
	/**
	 * Set only when a config object is supplied. It picks which buttons are shown and whether the
	 * constructor loads from configFile or from that object.
	 */
	boolean noFileAccess = false;
	
	/**
	 * Static, so it is shared with the static ExitListener and survives across panel instances;
	 * the constructor resets it through setDirty(false).
	 */
	static boolean dirty = false;
	
	/**
	 * Records unsaved changes in the static flag read by ExitListener. While a machine password is
	 * required, Save stays disabled whenever the two password fields differ, and while the name is
	 * empty, even if the panel is dirty.
	 */
	private void setDirty(boolean d) {
		dirty = d;
		if (usempass.isSelected()) {
			if (Arrays.equals(mpassFirst.getPassword(), mpassSecond.getPassword())) {save.setEnabled(d);}
			else {save.setEnabled(false);}
		} else {
			save.setEnabled(d);
		}
		if (name.getText().length() == 0) {save.setEnabled(false);}
	}
	
	/**
	 * Passed to ServerProtocolChoicePanel when a server is added.
	 */
	boolean supportsUDP;
	
	public SimpleGatewayServiceConfigure(SimpleGatewayConfig config, ServiceConfigureListener listener, boolean supportsUDP)
	{
		// Embedded mode: configFile becomes the working directory, and since a config is given,
		// Save is never placed in the panel and the file is not loaded.
		this(new File("."), config, listener, supportsUDP);
	}
	
	public SimpleGatewayServiceConfigure(File configFile)
	{
		// Standalone file mode with no listener; the listener is only used by Continue and Cancel,
		// which this mode never shows.
		this(configFile, null, null, true);
	}
	
	public SimpleGatewayServiceConfigure(File configFile, SimpleGatewayConfig config, ServiceConfigureListener listener, boolean supportsUDP)
	{
		this.configFile = configFile;
		this.listener = listener;
		this.supportsUDP = supportsUDP;
		if (config != null) {noFileAccess = true;}
		
		buttonsPanel = new JPanel();
		main = new JPanel();
		
		setLayout(new BorderLayout());
		add(main, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
		
		main.setLayout(new BorderLayout());
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		JPanel servers = new JPanel();
		
		servers.setLayout(new BorderLayout());
		
		namep = new JPanel();
		namep.setLayout(new GridLayout(1,1));
		namep.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), SimpleDesktop.DEFLANG.getString("THIS_COMPUTERS_NAME")));
		name = new JFixedWidthTextField("My Computer");
		RelativeFont.setRelativeFontSize(name, +1, true);
		// An empty name disables Save and Continue. Otherwise Continue also needs at least one
		// server. setDirty(true) then runs last and recomputes Save, so a password mismatch can
		// still disable it.
		name.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) {
				if (name.getText().length() == 0) {
					save.setEnabled(false);
					done.setEnabled(false);
				} else {
					save.setEnabled(true);
					if (urls.getModel().getSize() == 0) {done.setEnabled(false);}
					else {done.setEnabled(true);}
				}
				
				setDirty(true);
			}
			public void keyTyped(KeyEvent e) {}
		});
		namep.add(name);
		servers.add(BorderLayout.NORTH, namep);
		
		urlp = new GbPanel(new Insets(3,3,3,3));
		urlp.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), SimpleDesktop.DEFLANG.getString("SIMPLEGATEWAY_SERVERS")));

		urls = new JList();
		// Test and Remove act on the selected row, so they are enabled only while a row is
		// selected (index not -1).
		urls.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (urls.getSelectedIndex() != -1)
				{
					test.setEnabled(true);
					del.setEnabled(true);
				}
				else
				{
					test.setEnabled(false);
					del.setEnabled(false);
				}
			}
		});
		add = new JButton(SimpleDesktop.DEFLANG.getString("ADD"), ImageLoader.getImageIcon("images/16/general/plus.png"));
		del = new JButton(SimpleDesktop.DEFLANG.getString("REMOVE"), ImageLoader.getImageIcon("images/16/general/cross.png"));
		save = new JButton(SimpleDesktop.DEFLANG.getString("SAVE"), ImageLoader.getImageIcon("images/16/computer/disk.png"));
		test = new JButton(SimpleDesktop.DEFLANG.getString("TEST"), ImageLoader.getImageIcon("images/16/general/play.png"));
		done = new JButton(SimpleDesktop.DEFLANG.getString("CONTINUE"), ImageLoader.getImageIcon("images/16/general/play.png"));
		cancel = new JButton(SimpleDesktop.DEFLANG.getString("CANCEL"), ImageLoader.getImageIcon("images/16/general/cross.png"));
		quit = new JButton(SimpleDesktop.DEFLANG.getString("EXIT"), ImageLoader.getImageIcon("images/16/general/tick.png"));
		
		add.setHorizontalAlignment(SwingConstants.LEFT);
		del.setHorizontalAlignment(SwingConstants.LEFT);
		test.setHorizontalAlignment(SwingConstants.LEFT);
		
		FixedToolbar urlToolbar = new FixedToolbar(SwingConstants.VERTICAL, false);
		urlToolbar.add(add);
		urlToolbar.add(new JToolBar.Separator(new Dimension(5,5)));
		urlToolbar.add(del);
		
		del.setEnabled(false);
		test.setEnabled(false);
		
		add.setHorizontalAlignment(SwingConstants.CENTER);
		del.setHorizontalAlignment(SwingConstants.CENTER);
		save.setHorizontalAlignment(SwingConstants.CENTER);
		done.setHorizontalAlignment(SwingConstants.CENTER);
		cancel.setHorizontalAlignment(SwingConstants.CENTER);
		test.setHorizontalAlignment(SwingConstants.CENTER);
		quit.setHorizontalAlignment(SwingConstants.CENTER);
		
		urlp.add(new JScrollPane(urls), 0, 0, 1, 10, 1000, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		urlp.add(urlToolbar, 1, 0, 1, 1, 10, 10, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		
		// Embedded mode gets Continue and Cancel; file mode gets Save and Exit plus the Test
		// button on the server toolbar.
		if (noFileAccess) {
			FixedToolbar buttonToolbar = new FixedToolbar(SwingConstants.HORIZONTAL, false);
			buttonToolbar.add(done);
			buttonToolbar.add(new JToolBar.Separator(new Dimension(20,20)));
			buttonToolbar.add(cancel);
			buttonsPanel.add(buttonToolbar);
		}
		
		if (!noFileAccess) {
			FixedToolbar buttonToolbar = new FixedToolbar(SwingConstants.HORIZONTAL, false);
			buttonToolbar.add(save);
			buttonToolbar.add(new JToolBar.Separator(new Dimension(20,20)));
			buttonToolbar.add(quit);
			buttonsPanel.add(buttonToolbar);
			
			urlToolbar.add(new JToolBar.Separator(new Dimension(20,20)));
			urlToolbar.add(test);
		}
		
		urlp.add(new JPanel(), 1, 9, 1, 1, 10, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		servers.add(BorderLayout.CENTER, urlp);
		
		extra = new JTabbedPane();
		main.add(BorderLayout.CENTER, extra);
		
		extra.addTab(SimpleDesktop.DEFLANG.getString("PREFERENCES"), ImageLoader.getImageIcon("images/16/computer/screenweb.png"), servers);
		
		mpassp = new GbPanel(new Insets(3,3,3,3));
		usempass = new JCheckBox(SimpleDesktop.DEFLANG.getString("REQUIRE_MACHINE_PASSWORD"), false);
		
		mpasslFirst = new JLabel("   "+SimpleDesktop.DEFLANG.getString("PASSWORD"));
		mpasslSecond = new JLabel("   "+SimpleDesktop.DEFLANG.getString("CONFIRM_PASSWORD"));
		mpassFirst = new JFixedWidthPasswordField();
		mpassFirst.setBackground(Color.white);
		mpassSecond = new JFixedWidthPasswordField();
		mpassSecond.setBackground(Color.white);
		// dirtyListener is declared further down, but instance field initialisers run before the
		// constructor body, so it is already non-null here.
		mpassFirst.addKeyListener(dirtyListener);
		mpassSecond.addKeyListener(dirtyListener);
		
		mpassp.add(usempass, 0, 0, 2, 1, 10, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		mpassp.add(mpasslFirst, 0, 1, 1, 1, 10, 10, GridBagConstraints.EAST, GridBagConstraints.NONE);
		mpassp.add(mpassFirst, 1, 1, 1, 1, 30, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		mpassp.add(mpasslSecond, 0, 2, 1, 1, 10, 10, GridBagConstraints.EAST, GridBagConstraints.NONE);
		mpassp.add(mpassSecond, 1, 2, 1, 1, 30, 10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		JPanel mpassTab = new JPanel();
		
		mpassTab.setLayout(new BorderLayout());
		mpassTab.add(BorderLayout.NORTH, mpassp);
		
		mpassTab.add(BorderLayout.CENTER, new JPanel());
		
		extra.addTab(SimpleDesktop.DEFLANG.getString("PASSWORD"), ImageLoader.getImageIcon("images/16/general/padlock.png"), mpassTab);
		
		pp = new GbPanel(new Insets(3,3,3,3));
		proxy = new JCheckBox(SimpleDesktop.DEFLANG.getString("USE_HTTPS_IF_NECESSARY"), false);
		host = new JTextField("192.168.1.1");
		port = new JTextField("8080");
		login = new JCheckBox(SimpleDesktop.DEFLANG.getString("USE_PROXY_LOGIN_CREDS"), false);
		user = new JTextField("");
		pass = new JFixedWidthPasswordField();
		
		host.addKeyListener(dirtyListener);
		port.addKeyListener(dirtyListener);
		user.addKeyListener(dirtyListener);
		pass.addKeyListener(dirtyListener);
		
		hostl = new JLabel("   "+SimpleDesktop.DEFLANG.getString("PROXY")+" ");
		portl = new JLabel("   "+SimpleDesktop.DEFLANG.getString("PORT")+" ");
		userl = new JLabel("   "+SimpleDesktop.DEFLANG.getString("USERNAME")+" ");
		passl = new JLabel("   "+SimpleDesktop.DEFLANG.getString("PASSWORD")+" ");
		
		pp.add(proxy, 0, 0, 4, 1, 10, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		pp.add(hostl, 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(host, 1, 1, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		pp.add(portl, 2, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(port, 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		SwingUtil.setWidth(port, 70);
		pp.add(login, 0, 3, 4, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		pp.add(userl, 0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(user, 1, 4, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		pp.add(passl, 0, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(pass, 1, 5, 1, 1, 30, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		JPanel proxyTab = new JPanel();
		
		proxyTab.setLayout(new BorderLayout());
		proxyTab.add(BorderLayout.NORTH, pp);
		
		proxyTab.add(BorderLayout.CENTER, new JPanel());
		
		extra.addTab(SimpleDesktop.DEFLANG.getString("PROXY"), ImageLoader.getImageIcon("images/16/general/internet.png"), proxyTab);
		
		// File mode reads configFile, and embedded mode copies the given object. setDirty(false)
		// then clears any flag left by an earlier instance and disables Save. updateEnabled brings
		// the field states in line with the loaded checkboxes.
		if (!noFileAccess) {
			load();
		} else {
			load(config);
		}
		setDirty(false);
		updateEnabled();
		
		
		// All ten controls route to actionPerformed, which dispatches on the source object in
		// action.
		usempass.addActionListener(this);
		proxy.addActionListener(this);
		login.addActionListener(this);
		save.addActionListener(this);
		done.addActionListener(this);
		cancel.addActionListener(this);
		add.addActionListener(this);
		del.addActionListener(this);
		test.addActionListener(this);
		quit.addActionListener(this);
		
		updateList();
	}
	
	/**
	 * Builds a config from the current form without saving it. Each section has its own try, so a
	 * failure shows a message naming that section and returns null, and callers must handle null.
	 * With the proxy off, host, user and pass are empty and the port is 0. The port is trimmed
	 * before parsing, so " 8080 " gives 8080, while "80a" throws NumberFormatException and shows
	 * the proxy-port message. The machine password comes from the first field only.
	 */
	public SimpleGatewayConfig createConfigFromSettings() {
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		try {config.setName(name.getText());}
		catch (Exception e) {e.printStackTrace();JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_COMPUTER_NAME"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);return null;}
		
		
		// The local array named urls shadows the JList field only from its declaration onward, so
		// urls.getModel() here still reads the list on screen.
		try {ListModel model = urls.getModel(); String[] urls = new String[model.getSize()];
		for (int i = 0; i < urls.length; i++) {urls[i] = (String)model.getElementAt(i);}
		config.setURLs(urls);}
		catch (Exception e) {e.printStackTrace();JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_SG_SERVERS"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);return null;}
		
		try {if (proxy.isSelected()) {
			config.setProxyHost(host.getText());
			config.setProxyPort(Integer.parseInt(port.getText().trim()));
			if (login.isSelected()) {
				config.setProxyUser(user.getText());
				config.setProxyPass(pass.getText());
			} else {
				config.setProxyUser("");
				config.setProxyPass("");
			}
		} else {
			config.setProxyHost("");
			config.setProxyPort(0);
			config.setProxyUser("");
			config.setProxyPass("");
		}}
		catch (NumberFormatException e) {e.printStackTrace();JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_PROXY_PORT"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);return null;}
		catch (Exception e) {e.printStackTrace();JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_PROXY_CONFIG"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);return null;}
		
		try {if (usempass.isSelected()) {
			config.setPassword(new String(mpassFirst.getPassword()));
		} else {
			config.setPassword("");
		}}
		catch (Exception e) {e.printStackTrace();JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_MACHINE_PASS"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);return null;}
		
		return config;
	}
	
	/**
	 * A null config means an error was already shown, so nothing is written. With MouseMover
	 * present the whole file is written at offset 0 and then closed. Any failure is reported as a
	 * permissions error. Returns true only when the file was written.
	 */
	public boolean save() {
		SimpleGatewayConfig config = createConfigFromSettings();
		if (config != null) {
			try {
				if (MouseMover.getStaticMouseMover() != null) {
					MouseMover.getStaticMouseMover().writeFilePart(configFile.getCanonicalPath(), 0L, config.save(true));
					MouseMover.getStaticMouseMover().closeFile(configFile.getCanonicalPath());
				} else {
					config.save(configFile, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_PERMISSIONS"), SimpleDesktop.DEFLANG.getString("CONFIG_SAVE_ERROR"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return config != null;
	}
	
	/**
	 * Reads the file's bytes through MouseMover when one is available, otherwise from the File
	 * directly. Any Throwable shows a read error, and updateList still runs so the list shows
	 * whatever URLS already held. On a first run with no file the form keeps its defaults, such as
	 * "My Computer".
	 */
	public void load() {
		try {
			SimpleGatewayConfig config;
			if (MouseMover.getStaticMouseMover() != null) {
				config = new SimpleGatewayConfig(MouseMover.getStaticMouseMover().readFile(configFile.getCanonicalPath()), false);
			} else {
				config = new SimpleGatewayConfig(configFile, false);
			}
			load(config);
		}
		catch (Throwable t) {
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_READ_FILE"), SimpleDesktop.DEFLANG.getString("CONFIG_FILE_ERROR"), JOptionPane.ERROR_MESSAGE);
			updateList();
		}
	}
	/**
	 * Replaces URLS with the config's addresses and copies each setting into the form. A null
	 * proxy host turns the proxy off and resets the port to 8080. A null proxy user turns the
	 * login off. A null password unchecks the machine password but leaves both password fields as
	 * they were. Exceptions from single getters fall back to blanks or 8080, and any other
	 * Throwable shows the read error.
	 */
	public void load(SimpleGatewayConfig config) {
		try {
			URLS = new Vector();
			
			String[] configURLs = config.getURLs();
			for (int i = 0; i < configURLs.length; i++) {URLS.add(configURLs[i]);}
			
			name.setText(config.getName());
			
			if (config.getProxyHost() != null) {
				proxy.setSelected(true);
				try {host.setText(config.getProxyHost());}
				catch (Exception e) {}
				try {port.setText(config.getProxyPort()+"");}
				catch (Exception e) {port.setText("8080");}
				
				if (config.getProxyUser() != null) {
					login.setSelected(true);
					try {user.setText(config.getProxyUser());}
					catch (Exception e) {}
					try {pass.setText(config.getProxyPass());}
					catch (Exception e) {}
				}
				else {login.setSelected(false); user.setText(""); pass.setText("");}
			} else {
				proxy.setSelected(false); host.setText(""); port.setText("8080");
				login.setSelected(false); user.setText(""); pass.setText("");
			}
			
			if (config.getPassword() != null) {
				usempass.setSelected(true);
				try {mpassFirst.setText(config.getPassword()); mpassSecond.setText(config.getPassword());}
				catch (Exception e) {mpassFirst.setText(""); mpassSecond.setText("");}
			}
			else {usempass.setSelected(false);}
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_READ_FILE"), SimpleDesktop.DEFLANG.getString("CONFIG_FILE_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
		// Runs even after an error, so the JList always reflects URLS as this method left it.
		updateList();
	}
	
	public void updateList()
	{
		DefaultListModel model = new DefaultListModel();
		Collections.sort(URLS);
		for (int x = 0; x < URLS.size(); x++) {model.addElement(URLS.get(x));}
		urls.setModel(model);
		
		if (urls.getModel().getSize() == 0) {done.setEnabled(false);}
		else {done.setEnabled(true);}
		
		urls.repaint();
	}
	
	/**
	 * The password labels and fields follow the machine-password checkbox. The user and password
	 * fields need both the proxy and the login checkbox, and turning the proxy off disables the
	 * login checkbox too.
	 */
	public void updateEnabled()
	{
		if (usempass.isSelected())
		{
			mpasslFirst.setEnabled(true);
			mpasslSecond.setEnabled(true);
			mpassFirst.setEnabled(true);
			mpassSecond.setEnabled(true);
		} else {
			mpasslFirst.setEnabled(false);
			mpasslSecond.setEnabled(false);
			mpassFirst.setEnabled(false);
			mpassSecond.setEnabled(false);
		}
		
		if (proxy.isSelected())
		{
			host.setEnabled(true);
			hostl.setEnabled(true);
			port.setEnabled(true);
			portl.setEnabled(true);
			login.setEnabled(true);
			
			if (login.isSelected())
			{
				user.setEnabled(true);
				userl.setEnabled(true);
				pass.setEnabled(true);
				passl.setEnabled(true);
			}
			else
			{
				user.setEnabled(false);
				pass.setEnabled(false);
				userl.setEnabled(false);
				passl.setEnabled(false);
			}
		}
		else
		{
			host.setEnabled(false);
			port.setEnabled(false);
			hostl.setEnabled(false);
			portl.setEnabled(false);
			login.setEnabled(false);
			user.setEnabled(false);
			pass.setEnabled(false);
			userl.setEnabled(false);
			passl.setEnabled(false);
		}
	}
	
	/**
	 * Static, and set only by main. ExitListener, the Exit button and the Add dialog all use it.
	 */
	static SimpleHelpLiquidLnfFrame frame;
	
	/**
	 * Standalone entry point. Native library steps are each wrapped so a failure does not stop
	 * start-up. The frame is shown and the translation dialog is awaited before the panel is
	 * built, so the panel's labels read DEFLANG only after that step completes.
	 */
	public static void main(String args[]) {
		
		try {
			ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Green_256x256.png");
			OSXAdapter.setDockIcon(image.getImage());
		} catch (Throwable mye) {}
		
		// Sets the User-Agent that URLConnection sends, including the requests made by the Test
		// button.
		System.setProperty("http.agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
		
		try {NativeLibraryLoader.loadFromFolder(new File("lib").getCanonicalPath());} catch (Throwable t) {}
		try {NativeUtils.getInstance();} catch (Throwable t) {}
		try {NativeScreenUtil.getInstance();} catch (Throwable t) {}
		
		ClientManagement.SIMPLEGATEWAY = true;
		ClientManagement.SIMPLEHELP = false;
		
		// Creates the MouseMover instance only when mouseMoverRequired() says so. File I/O in this
		// class branches on getStaticMouseMover() returning non-null.
		try {if (MouseMover.mouseMoverRequired()) {
			String[] jarPaths = {new File("lib/shelpapplet.jar").getCanonicalPath(), new File("lib/liquidlnf.jar").getCanonicalPath()};
			MouseMover.getInstance(new File("lib").getCanonicalPath(), jarPaths, true, true);
		}} catch (Throwable t) {t.printStackTrace();}
		
		frame = new SimpleHelpLiquidLnfFrame("SimpleGateway Service v3.12");
		frame.setIconImage(ImageLoader.getImage("images/logos/logo/SH_Blue_32x32.png"));
		frame.setBounds(10, 10, 700, 640);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		GlassTranslationDialog translationDialog = new GlassTranslationDialog(frame, 400, 240);
		translationDialog.waitForCompletion();
		
		try
		{
			// Writes the DEFLANG_SRC bytes to default_translation.txt. Failures on either path are
			// only printed, because the outer catch swallows the rethrown exception.
			byte[] dat = SimpleDesktop.DEFLANG_SRC;
			
			String dest = new File("default_translation.txt").getCanonicalPath();
			
			if (MouseMover.getStaticMouseMover() == null)
			{
				FileOutputStream fout = null;
				
				try {
					fout = new FileOutputStream(dest);
					fout.write(dat, 0, dat.length);
					fout.close();
				}
				catch (Exception e) {
					// fout is null if the FileOutputStream constructor threw; the resulting
					// exception is swallowed here.
					try {fout.close();} catch (Exception e2) {}
					e.printStackTrace(); throw new Exception("Failed to store default_translation.txt to "+dest);
				}
			}
			else {
				try {
					MouseMover.getStaticMouseMover().writeFilePart(dest, 0L, dat);
					MouseMover.getStaticMouseMover().closeFile(dest);
				}
				catch (Exception e) {try {MouseMover.getStaticMouseMover().closeFile(dest);} catch (Exception e2) {}}
			}
		} catch (Throwable t) {t.printStackTrace();}
		
		// ExitListener reads the static configure field, which is assigned on the next line.
		frame.addWindowListener(new ExitListener());
		// Uses an absolute File, so the canonical path used in load and save resolves against the
		// working directory.
		configure = new SimpleGatewayServiceConfigure(new File("serviceconfig.xml").getAbsoluteFile());
				
		frame.getContentPane().add(configure);
		
		try {((JComponent)frame.getContentPane()).revalidate();}
		catch (Exception x) {((JComponent)frame.getContentPane()).invalidate();}
		frame.getContentPane().repaint();
	}
	
	static SimpleGatewayServiceConfigure configure;
	
	/**
	 * When there are unsaved changes: Yes saves and exits, or stays open when saving fails; No
	 * exits without saving, and Cancel keeps the window open. Closing the prompt returns
	 * CLOSED_OPTION, which is not CANCEL_OPTION, so it also exits.
	 */
	static class ExitListener implements java.awt.event.WindowListener
	{
	  	public void windowActivated(WindowEvent e) {}
		public void windowClosed(WindowEvent e) {}
		public void windowClosing(WindowEvent e)
		{
			if (dirty == true) {
				int option = JOptionPane.showConfirmDialog(frame, SimpleDesktop.DEFLANG.getString("SAVE_ANY_CHANGES"), SimpleDesktop.DEFLANG.getString("SAVE_CHANGES"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, ImageLoader.getImageIcon("images/48/general/warning.png"));
				if (option == JOptionPane.YES_OPTION && !configure.save()) {return;}
				if (option != JOptionPane.CANCEL_OPTION) {System.exit(0);}
			} else {System.exit(0);}
		}
		public void windowDeactivated(WindowEvent arg0) {}
		public void windowDeiconified(WindowEvent arg0) {}
		public void windowIconified(WindowEvent arg0) {}
		public void windowOpened(WindowEvent arg0) {}
	}
	
	/**
	 * Fires on every key release, including arrow or modifier keys, so any keystroke in a watched
	 * field marks the panel dirty.
	 */
	KeyListener dirtyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) {
			setDirty(true);
		}
		public void keyTyped(KeyEvent e) {}
	};
	
	private String sanitise(String url) {
		char[] cs = url.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (!Character.isLetterOrDigit(cs[i]) && cs[i] != '-') {cs[i] = '_';}
		}
		return new String(cs);
	}
	
	/**
	 * Writes the diagnostic text and the returned page to two separate files, each in its own try
	 * so one failing does not stop the other. It returns the info file's path, which is assigned
	 * before the write and so is returned even if the write fails. Without error_info it returns
	 * the placeholder text. The page file's name is not returned; the info text names it instead.
	 */
	private String dumpError(String urlstr, String error_info, String error_content) {
		String info = "(no further information)";
		
		try
		{
			if (error_info != null) {
				String path = new File("TEST_ERROR_INFO_"+sanitise(urlstr)+".txt").getCanonicalPath();
				info = path;
				if (MouseMover.getStaticMouseMover() != null) {
					MouseMover.getStaticMouseMover().writeFilePart(path, 0L, error_info.getBytes("UTF8"));
					MouseMover.getStaticMouseMover().closeFile(path);
				} else {
					FileOutputStream fout = new FileOutputStream(path);
					fout.write(error_info.getBytes("UTF8"));
					fout.close();
				}
			}
		} catch (Throwable t) {t.printStackTrace();}
		
		try
		{
			if (error_content != null) {
				String path = new File("TEST_ERROR_PAGE_"+sanitise(urlstr)+".html").getCanonicalPath();
				if (MouseMover.getStaticMouseMover() != null) {
					MouseMover.getStaticMouseMover().writeFilePart(path, 0L, error_content.getBytes("UTF8"));
					MouseMover.getStaticMouseMover().closeFile(path);
				} else {
					FileOutputStream fout = new FileOutputStream(path);
					fout.write(error_content.getBytes("UTF8"));
					fout.close();
				}
			}
		} catch (Throwable t) {t.printStackTrace();}
		
		return info;
	}
	
	/**
	 * Sends one message as soon as it is constructed. A reply of the matching type sets both
	 * flags, and other types are ignored. If construction throws, finished is set with workedOK
	 * false, so the polling loop in action stops at once.
	 */
	class UDPTestWait implements UDPListener
	{
		UDPClient client;
		boolean finished = false;
		boolean workedOK = false;
	    
		public UDPTestWait(String host, int port)
		{
			try {
				client = new UDPClient(host, port, this);
				// UDP connection test message, echoed back by the server
				Message m = new Message(55430003);
				client.send(MessageUtils.messageToBytes(m));
			} catch (Exception x) {workedOK = false; finished = true;}
		}
	    
		public void handleMessage(byte[] dat, Object uid, UDPResponder respond) throws Exception
		{
			Message m = MessageUtils.bytesToMessage(dat);
			if (m.getType() == 55430003) {workedOK = true; finished = true;}
		}
	    
		/**
		 * client stays null if the UDPClient constructor threw.
		 */
		public void die() {if (client != null) {client.die();}}
	}
	
	
	public void actionPerformed(ActionEvent e)
	{
		action(e.getSource());
	}

	/**
	 * Also callable directly with a control to run its handler without an ActionEvent.
	 */
	public void action(Object o)
	{
		// The three checkboxes share one handling: mark the panel dirty, then re-enable or disable
		// the fields that depend on them.
		if (o==proxy)
		{
			setDirty(true);
			updateEnabled();
		}
		else if (o==login)
		{
			setDirty(true);
			updateEnabled();
		}
		else if (o==usempass)
		{
			setDirty(true);
			updateEnabled();
		}
		else if (o==add)
		{
			ServerProtocolChoicePanel spcp = new ServerProtocolChoicePanel(supportsUDP);
			
			if (JOptionPane.showConfirmDialog(frame, spcp.getRootComponent(), SimpleDesktop.DEFLANG.getString("SIMPLEGATEWAY_SERVER"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			{
				String output = spcp.getFullAddress();
				if (output.length() > 0)
				{
					if (!output.startsWith("http://") && !output.startsWith("https://") &&
							!output.startsWith("udp://")) {output = "http://"+output;}
					
					URLS.add(output);
					updateList();
				}
			}
			setDirty(true);
		}
		else if (o==del)
		{
			// The selected JList index is also the URLS index, because updateList sorted URLS
			// before building the model.
			int index = urls.getSelectedIndex();
			if (index != -1)
			{
				URLS.remove(index);
			}
			updateList();
			setDirty(true);
		}
		else if (o==save)
		{
			// The dirty flag is cleared only when save() reports success.
			if (save()) {setDirty(false);}
		}
		else if (o==done)
		{
			// listener is used only by Continue and Cancel, and those buttons appear only when a
			// config object was passed in.
			listener.done();
		}
		else if (o==cancel)
		{
			listener.cancelled();
		}
		else if (o==quit)
		{
			// Calls windowClosing on every window listener directly, so ExitListener's
			// unsaved-changes prompt runs just as it would when the window is closed.
			WindowListener[] listeners = frame.getWindowListeners();
			WindowEvent e = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
			for (int i = 0; i < listeners.length; i++) {listeners[i].windowClosing(e);}
		}
		else if (o==test)
		{
			// Applies the proxy settings from the unsaved form before connecting. The whole test
			// runs on the event thread, and the UDP wait alone can take up to about 7 seconds: ten
			// 100 ms polls, then six 1 s polls.
			SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
			test.setEnabled(false);
			
			urls.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			String urlstr = "(error)";
			URLConnection conn = null;
			try
			{
				int index = urls.getSelectedIndex();
				if (index != -1)
				{
					urlstr = (String)URLS.get(index);
					
					boolean udp_OK = true;
					String udpstr = null;
					
					if (urlstr.startsWith("udp://"))
					{
						// test UDP first, then fall through to the HTTP test on the same host and port
						udpstr = urlstr;
						urlstr = "http"+udpstr.substring(3);
						
						System.out.println("HTTP URL: "+urlstr);
						System.out.println("UDP URL: "+udpstr);
						
						URL tmpurl = new URL(urlstr);
						int port = tmpurl.getPort();
						// URL.getPort returns -1 when no port is given, so the UDP probe then uses
						// port 80.
						if (port == -1) {port = 80;}
						UDPTestWait tester = new UDPTestWait(tmpurl.getHost(), port);
						for (int i = 0; i < 10; i++) {try {Thread.sleep(100);} catch (Exception x) {} if (tester.finished) {break;}}
						if (!tester.finished) {
							for (int i = 0; i < 6; i++) {try {Thread.sleep(1000);} catch (Exception x) {} if (tester.finished) {break;}}
						}
						udp_OK = tester.workedOK;
						tester.die();
						if (!udp_OK) {JOptionPane.showMessageDialog(this, "UDP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED")+" "+udpstr, "UDP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE);}
						else {JOptionPane.showMessageDialog(this, "UDP "+SimpleDesktop.DEFLANG.getString("CONNECTED_OK_TO")+" "+urlstr, "UDP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_SUCCEEDED"), JOptionPane.INFORMATION_MESSAGE);}
						
					}
					
					if (!urlstr.endsWith("/")) {urlstr += "/";}
					urlstr += "version";
					URL url = new URL(urlstr);
					conn = url.openConnection();
					conn.setUseCaches(false);
					
					InputStream in = conn.getInputStream();
					
					String version = StreamUtils.readAllAsStringUTF8(in);
					version = version.trim();
					
					// The test passes only when the trimmed body is accepted by
					// VersionUtil.isVersionValid. Any other body, such as an HTML page from a
					// proxy, is treated as an unknown response, and diagnostics are dumped.
					if (VersionUtil.isVersionValid(version)) {
						JOptionPane.showMessageDialog(this, "HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTED_OK_TO")+" "+urlstr, "HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_SUCCEEDED"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						System.out.println(version);
						String errorpage = version;
						
						StringBuffer info = new StringBuffer();
						info.append("HTTP URL: "+urlstr+"\n");
						info.append("HTTP Proxy Host: "+System.getProperty("http.proxyHost")+"\n");
						info.append("HTTP Proxy Port: "+System.getProperty("http.proxyPort")+"\n");
						info.append("Non Proxy Hosts: "+System.getProperty("http.nonProxyHosts")+"\n");
						
						try {
							// The cast throws for a non-HTTP connection, and the outer catch
							// swallows it. When it succeeds, the error stream, if readable,
							// replaces the body as the saved page.
							HttpURLConnection hc = (HttpURLConnection) conn;
							info.append("HTTP Response Code: "+hc.getResponseCode()+"\n");
							info.append("HTTP Response Message: "+hc.getResponseMessage()+"\n");
							try {errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());} catch (Exception x) {}
						} catch (Exception t) {}
						
						// sanitise is applied to the same urlstr that dumpError uses, with
						// "/version" appended, so the file named here matches the page file
						// written.
						info.append("Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
						
						String extra = dumpError(urlstr, info.toString(), errorpage);
						
						JOptionPane.showMessageDialog(this, 
								"HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED")+"\n\n"
								+SimpleDesktop.DEFLANG.getString("UNKNOWN_RESPONSE_FROM")+" "
								+urlstr+", "+SimpleDesktop.DEFLANG.getString("PLEASE_CHECK_THE_ADDRESS")+"\n\n"
								+SimpleDesktop.DEFLANG.getString("FURTHER_INFO")+": "
								+extra, "HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE);
					}
				}
			}
			catch (FileNotFoundException t)
			{
				// HttpURLConnection throws FileNotFoundException for a missing page, such as a
				// 404. This path records the response code and error body when the server sent
				// them.
				StringBuffer info = new StringBuffer();
				info.append("URL: "+urlstr+"\n");
				info.append("Proxy Host: "+System.getProperty("http.proxyHost")+"\n");
				info.append("Proxy Port: "+System.getProperty("http.proxyPort")+"\n");
				info.append("Non Proxy Hosts: "+System.getProperty("http.nonProxyHosts")+"\n");
				info.append("Error Message: "+t.getMessage()+"\n");
				
				String errorpage = "(the requested page was not found)";
				
				try {
					HttpURLConnection hc = (HttpURLConnection) conn;
					info.append("Response Code: "+hc.getResponseCode()+"\n");
					info.append("Response Message: "+hc.getResponseMessage()+"\n");
					try {
						errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
						info.append("Error Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
					} catch (Exception x) {}
				} catch (Exception t2) {}
				
				info.append("Full Error: "+getStackTrace(t)+"\n\n");
				
				String extra = dumpError(urlstr, info.toString(), errorpage);
				
				JOptionPane.showMessageDialog(this, 
					"HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED")+"\n\n"+SimpleDesktop.DEFLANG.getString("PAGE_NOT_FOUND")+" "
					+urlstr+", "+SimpleDesktop.DEFLANG.getString("PLEASE_CHECK_THE_ADDRESS")+"\n\n"
					+t.getMessage()+"\n\n"
					+SimpleDesktop.DEFLANG.getString("FURTHER_INFO")+": "
					+extra, 
					"HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE
				);
			}
			catch (MalformedURLException t)
			{
				// conn is still null here, because new URL threw before openConnection.
				// hc.getResponseCode() therefore throws, which is swallowed, and the placeholder
				// page is kept.
				StringBuffer info = new StringBuffer();
				info.append("URL: "+urlstr+"\n");
				info.append("Proxy Host: "+System.getProperty("http.proxyHost")+"\n");
				info.append("Proxy Port: "+System.getProperty("http.proxyPort")+"\n");
				info.append("Non Proxy Hosts: "+System.getProperty("http.nonProxyHosts")+"\n");
				info.append("Error Message: "+t.getMessage()+"\n");
				
				String errorpage = "(the web address was not valid)";
				
				try {
					HttpURLConnection hc = (HttpURLConnection) conn;
					info.append("Response Code: "+hc.getResponseCode()+"\n");
					info.append("Response Message: "+hc.getResponseMessage()+"\n");
					try {
						errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
						info.append("Error Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
					} catch (Exception x) {}
				} catch (Exception t2) {}
				
				info.append("Full Error: "+getStackTrace(t)+"\n\n");
				
				String extra = dumpError(urlstr, info.toString(), errorpage);
				
				JOptionPane.showMessageDialog(this, 
					SimpleDesktop.DEFLANG.getString("THE_WEB_ADDRESS")+" "
					+urlstr+" "+SimpleDesktop.DEFLANG.getString("IS_NOT_VALID_PLEASE_CHECK_ADDRESS")+"\n\n"
					+t.getMessage()+"\n\n"
					+SimpleDesktop.DEFLANG.getString("FURTHER_INFO")+": "
					+extra, 
					SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE
				);
			}
			catch (Throwable t)
			{
				// Catches every other failure, such as a refused connection or a timeout, and
				// records the same diagnostics.
				StringBuffer info = new StringBuffer();
				info.append("URL: "+urlstr+"\n");
				info.append("Proxy Host: "+System.getProperty("http.proxyHost")+"\n");
				info.append("Proxy Port: "+System.getProperty("http.proxyPort")+"\n");
				info.append("Non Proxy Hosts: "+System.getProperty("http.nonProxyHosts")+"\n");
				
				String errorpage = "(connection failed and no page was available)";
				
				try {
					HttpURLConnection hc = (HttpURLConnection) conn;
					info.append("Response Code: "+hc.getResponseCode()+"\n");
					info.append("Response Message: "+hc.getResponseMessage()+"\n");
					try {
						errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
						info.append("Error Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
					} catch (Exception x) {}
					
				} catch (Exception t2) {}
				
				info.append("Error Message: "+t.getMessage()+"\n");
				info.append("Full Error: "+getStackTrace(t)+"\n\n");
				
				String extra = dumpError(urlstr, info.toString(), errorpage);
				
				JOptionPane.showMessageDialog(this, 
					"HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED")+"\n\n"+SimpleDesktop.DEFLANG.getString("FAILED_TO_CONNECT_TO")+" "
					+urlstr+", "+SimpleDesktop.DEFLANG.getString("PLEASE_CHECK_THE_ADDRESS")+"\n\n"
					+t.getMessage()+"\n\n"
					+SimpleDesktop.DEFLANG.getString("FURTHER_INFO")+": "
					+extra, 
					"HTTP "+SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE
				);
			}
			
			// Every exception from the try is caught above, so after any outcome the cursor is
			// restored and Test is re-enabled.
			urls.setCursor(Cursor.getDefaultCursor());
			test.setEnabled(true);
		}
	}
	
	/**
	 * Prints the stack trace into an in-memory buffer and returns it decoded with the platform
	 * default charset.
	 */
	private String getStackTrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(); PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
}
