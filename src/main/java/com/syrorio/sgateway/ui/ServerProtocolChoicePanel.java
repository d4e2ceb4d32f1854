/*
 * Lays out an address field and a port field on a GbPanel grid. The TCP/UDP pair goes in rows 2
 * and 3 only when the constructor is told UDP is supported. Callers place getRootComponent in
 * their window and read getFullAddress when the user is done.
 */
package com.syrorio.sgateway.ui;

import com.syrorio.sdesktop.SimpleDesktop;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import utils.swing.layout.GbPanel;

/**
 * Asks for a server's address and how to reach it: plain TCP (HTTP), or UDP with HTTP alongside
 * when the service supports UDP.
 */
public class ServerProtocolChoicePanel
{
	GbPanel root = new GbPanel(new Insets(3,3,3,3));
	/**
	 * TCP starts selected; when the buttons are not shown, udp stays unselected and getFullAddress
	 * adds no udp prefix.
	 */
	JRadioButton tcp = new JRadioButton(SimpleDesktop.DEFLANG.getString("PROTOCOL_TCP"), true);
	JRadioButton udp = new JRadioButton(SimpleDesktop.DEFLANG.getString("PROTOCOL_UDP"), false);
	JTextField host = new JTextField(20);
	JTextField port = new JTextField(6);
	
	public ServerProtocolChoicePanel(boolean supportsUDP)
	{
		// The group makes the two buttons exclusive.
		ButtonGroup group = new ButtonGroup();
		group.add(tcp);
		group.add(udp);
		root.add(new JLabel(SimpleDesktop.DEFLANG.getString("SERVER_ADDRESS")+" "), 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		// Weight 10 on the host lets it take the spare width, while the port field keeps its
		// natural size.
		root.add(host, 1, 0, 1, 1, 10, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		root.add(new JLabel(SimpleDesktop.DEFLANG.getString("PORT")+" "), 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		root.add(port, 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		if (supportsUDP) {
			root.add(tcp, 0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
			root.add(udp, 0, 3, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		}
	}
	
	public JComponent getRootComponent()
	{
		return root;
	}
	
	/**
	 * The address as entered, with ":port" when a port is given; "udp://" in front when UDP is
	 * chosen. "" when no address is given.
	 */
	public String getFullAddress()
	{
		String addr = host.getText().trim();
		// With no host, the port and protocol are ignored.
		if (addr.length() == 0) {return "";}
		if (port.getText().trim().length() > 0) {addr += ":"+port.getText().trim();}
		if (udp.isSelected()) {addr = "udp://"+addr;}
		return addr;
	}
}
