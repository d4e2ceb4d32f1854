/*
 * Fixes the column count at 10, which sets the preferred width.
 */
package com.syrorio.shelp.util;

import javax.swing.JPasswordField;

/**
 * A password field whose preferred width does not grow with its text.
 */
public class JFixedWidthPasswordField extends JPasswordField
{
	public JFixedWidthPasswordField()
	{
		super(10);
	}
}
