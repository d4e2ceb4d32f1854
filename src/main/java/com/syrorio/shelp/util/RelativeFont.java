/*
 * Example: a 12 pt font with delta 2 becomes 14 pt; bold false keeps the current style.
 */
package com.syrorio.shelp.util;

import java.awt.Font;

import javax.swing.JComponent;

public class RelativeFont
{
	/**
	 * Sets the component's font to its current size plus delta points, bold if asked.
	 */
	public static void setRelativeFontSize(JComponent c, int delta, boolean bold)
	{
		Font f = c.getFont();
		c.setFont(f.deriveFont(bold ? Font.BOLD : f.getStyle(), f.getSize2D()+delta));
	}
}
