/*
 * Example: a field preferring 120x22 and set to width 200 prefers, and needs at least, 200x22.
 */
package com.syrorio.shelp.util;

import java.awt.Dimension;

import javax.swing.JComponent;

public class SwingUtil
{
	/**
	 * Fixes the component's preferred and minimum width, keeping its preferred height.
	 */
	public static void setWidth(JComponent c, int width)
	{
		Dimension d = new Dimension(width, c.getPreferredSize().height);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
	}
}
