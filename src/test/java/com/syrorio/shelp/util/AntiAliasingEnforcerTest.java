/*
 * Checks that after tryToSetAllFontsAntialiased a new JLabel paints smoothed text, by drawing it
 * into an image and counting the distinct colours.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.JLabel;

import org.junit.Test;

public class AntiAliasingEnforcerTest
{
	@Test(timeout = 10000)
	public void newLabelsPaintAntialiasedText()
	{
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
		JLabel label = new JLabel("Anti-aliased text");
		label.setSize(label.getPreferredSize());
		BufferedImage img = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		label.paint(g);
		HashSet<Integer> colours = new HashSet<Integer>();
		for (int x = 0; x < img.getWidth(); x++)
		{
			for (int y = 0; y < img.getHeight(); y++)
			{
				colours.add(img.getRGB(x, y));
			}
		}
		// A white background and one text colour give exactly 2 colours; smoothed edges add
		// blended shades, so more than 2 are required.
		assertTrue("colours: " + colours.size(), colours.size() > 2);
	}
}
