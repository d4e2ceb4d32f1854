/*
 * The constructor queues the notice onto the frame's glass pane on the Swing thread, then starts
 * the loader thread. run forces the strings to load by asking DEFLANG for its keys and then queues
 * hiding the pane. Both changes go through invokeLater in that order, so the hide runs after the
 * show. waitForCompletion joins the loader, so it can return before the hide has run.
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.SimpleDesktop;

import java.awt.Color;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Loads the translation in the background while a w x h notice shows on the frame's glass pane;
 * the notice goes once the strings are ready. waitForCompletion blocks until then.
 */
public class GlassTranslationDialog implements Runnable
{
	JFrame frame;
	JPanel glass = new JPanel(new GridBagLayout());
	Thread loader = new Thread(this, "Translation loader");
	
	public GlassTranslationDialog(JFrame frame, int w, int h)
	{
		this.frame = frame;
		JLabel notice = new JLabel("Loading translation...", SwingConstants.CENTER);
		notice.setOpaque(true);
		notice.setBackground(Color.white);
		notice.setBorder(BorderFactory.createLineBorder(Color.gray));
		notice.setPreferredSize(new java.awt.Dimension(w, h));
		glass.setOpaque(false);
		glass.add(notice);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GlassTranslationDialog.this.frame.setGlassPane(glass);
				glass.setVisible(true);
			}
		});
		loader.start();
	}
	
	public void run()
	{
		try {SimpleDesktop.DEFLANG.getKeys();}
		finally {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {glass.setVisible(false);}
			});
		}
	}
	
	public void waitForCompletion()
	{
		// When interrupted, this restores the interrupt flag and returns without waiting further.
		try {loader.join();} catch (InterruptedException e) {Thread.currentThread().interrupt();}
	}
}
