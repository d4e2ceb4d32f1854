/*
 * Parses and writes the settings with the JDK DOM parser and transformer. The constructors read a
 * whole file or byte array into the fields. save builds a fresh document from the fields, one
 * element per setting with each server nested under servers, and returns its bytes; the File
 * overload writes those bytes out. add writes null as an empty element and text turns an empty
 * element back into null, which keeps a save and reload round trip stable.
 * setJavaUrlProxyFromConfig applies a loaded config to VM-wide system properties and the default
 * Authenticator.
 */
package com.syrorio.sgateway;

import com.syrorio.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The gateway service's settings, stored as serviceconfig.xml: the computer's name, the servers
 * it connects to, the proxy and the machine password. A value saved empty (or a port of 0) reads
 * back as null, so an unused proxy or password stays unset after a reload.
 */
public class SimpleGatewayConfig
{
	String name;
	/**
	 * Starts as an empty array, not null, so a config built with the no-argument constructor saves
	 * an empty servers element.
	 */
	String[] urls = new String[0];
	String proxyHost;
	int proxyPort;
	String proxyUser;
	String proxyPass;
	String password;
	
	public SimpleGatewayConfig()
	{
	}
	
	/**
	 * Reads the file. When strict, a file without a name or without a server is refused.
	 */
	public SimpleGatewayConfig(File file, boolean strict) throws IOException
	{
		this(FileUtils.readFileBinary(file.getPath()), strict);
	}
	
	public SimpleGatewayConfig(byte[] dat, boolean strict) throws IOException
	{
		read(new ByteArrayInputStream(dat), strict);
	}
	
	private void read(InputStream in, boolean strict) throws IOException
	{
		Element root;
		// Any parser failure, including malformed XML, becomes an IOException that carries the
		// parser's message and cause.
		try {root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();}
		catch (Exception e) {throw new IOException("serviceconfig.xml is not valid XML: "+e.getMessage(), e);}
		
		name = text(root, "name");
		// getElementsByTagName searches the whole tree, so server elements are found in document
		// order wherever they sit.
		NodeList servers = root.getElementsByTagName("server");
		urls = new String[servers.getLength()];
		// Server text is trimmed; no other value is, so a name of " x " keeps its spaces.
		for (int i = 0; i < urls.length; i++) {urls[i] = servers.item(i).getTextContent().trim();}
		proxyHost = text(root, "proxyhost");
		String p = text(root, "proxyport");
		// A missing or empty proxyport gives 0; text such as "80a" fails the whole read.
		try {proxyPort = p == null ? 0 : Integer.parseInt(p);}
		catch (NumberFormatException e) {throw new IOException("Bad proxy port "+p);}
		proxyUser = text(root, "proxyuser");
		proxyPass = text(root, "proxypassword");
		password = text(root, "password");
		
		// The check runs after every field is set, so a non-strict read of a file with no name
		// still loads, with name left null.
		if (strict && (name == null || urls.length == 0)) {throw new IOException("serviceconfig.xml has no name or no server");}
	}
	
	private static String text(Element root, String tag)
	{
		// Only the first match anywhere in the tree counts; a later duplicate tag is ignored.
		NodeList l = root.getElementsByTagName(tag);
		if (l.getLength() == 0) {return null;}
		String s = l.item(0).getTextContent();
		// Whitespace-only text is kept as it is, since only length zero maps to null.
		return s.length() == 0 ? null : s;
	}
	
	/**
	 * The XML of these settings; indented for reading by eye when asked.
	 */
	public byte[] save(boolean indent) throws IOException
	{
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("serviceconfig");
			doc.appendChild(root);
			add(doc, root, "name", name);
			Element servers = doc.createElement("servers");
			root.appendChild(servers);
			// A null urls array saves no server elements instead of failing.
			for (int i = 0; urls != null && i < urls.length; i++) {add(doc, servers, "server", urls[i]);}
			add(doc, root, "proxyhost", proxyHost);
			// Port 0 is written as an empty element, which read turns back into 0.
			add(doc, root, "proxyport", proxyPort == 0 ? null : proxyPort+"");
			add(doc, root, "proxyuser", proxyUser);
			add(doc, root, "proxypassword", proxyPass);
			add(doc, root, "password", password);
			
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (indent) {
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				// Asks for two spaces per level from transformers that honour this Xalan property.
				t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			}
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(bout));
			return bout.toByteArray();
		} catch (Exception e) {throw new IOException("Failed to write serviceconfig.xml: "+e.getMessage(), e);}
	}
	
	private static void add(Document doc, Element parent, String tag, String value)
	{
		Element e = doc.createElement(tag);
		e.setTextContent(value == null ? "" : value);
		parent.appendChild(e);
	}
	
	public void save(File file, boolean indent) throws IOException
	{
		byte[] dat = save(indent);
		// The bytes are built before the file is opened, so a failure inside save leaves the old
		// file untouched.
		FileOutputStream fout = new FileOutputStream(file);
		try {fout.write(dat);}
		finally {fout.close();}
	}
	
	/**
	 * Points this VM's URL connections at the config's proxy, with its login if it has one, or
	 * back to direct connections when it has no proxy. A null config changes nothing.
	 */
	public static void setJavaUrlProxyFromConfig(SimpleGatewayConfig config)
	{
		if (config == null) {return;}
		String[] props = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
		// An empty host is treated like null: both HTTP and HTTPS settings are cleared and any
		// installed login is removed.
		if (config.getProxyHost() == null || config.getProxyHost().length() == 0) {
			for (int i = 0; i < props.length; i++) {System.clearProperty(props[i]);}
			Authenticator.setDefault(null);
			return;
		}
		// Steps through host/port pairs by two, so entries 0/1 are http and 2/3 are https; both
		// get the same host and port, and an unset port is written as "0".
		for (int i = 0; i < props.length; i += 2) {
			System.setProperty(props[i], config.getProxyHost());
			System.setProperty(props[i+1], config.getProxyPort()+"");
		}
		final String user = config.getProxyUser();
		final String pass = config.getProxyPass();
		// Without a user no authenticator is installed, which drops any login set by an earlier
		// call.
		if (user == null || user.length() == 0) {Authenticator.setDefault(null); return;}
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				// Only proxy challenges are answered; a web server's own login request gets null
				// from here.
				if (getRequestorType() != RequestorType.PROXY) {return null;}
				// A null password is sent as an empty one.
				return new PasswordAuthentication(user, (pass == null ? "" : pass).toCharArray());
			}
		});
	}
	
	public String getName() {return name;}
	public void setName(String name) {this.name = name;}
	public String[] getURLs() {return urls;}
	public void setURLs(String[] urls) {this.urls = urls;}
	public String getProxyHost() {return proxyHost;}
	public void setProxyHost(String proxyHost) {this.proxyHost = proxyHost;}
	public int getProxyPort() {return proxyPort;}
	public void setProxyPort(int proxyPort) {this.proxyPort = proxyPort;}
	public String getProxyUser() {return proxyUser;}
	public void setProxyUser(String proxyUser) {this.proxyUser = proxyUser;}
	public String getProxyPass() {return proxyPass;}
	public void setProxyPass(String proxyPass) {this.proxyPass = proxyPass;}
	public String getPassword() {return password;}
	public void setPassword(String password) {this.password = password;}
}
