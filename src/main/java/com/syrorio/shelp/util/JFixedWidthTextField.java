/*
 * Starts with the given text and 10 columns; the column count, not the text, sets the preferred
 * width.
 */
package com.syrorio.shelp.util;

import javax.swing.JTextField;

/**
 * A text field whose preferred width does not grow with its text, so a long entry never widens
 * the window; the layout decides how wide it is shown.
 */
public class JFixedWidthTextField extends JTextField
{
	public JFixedWidthTextField(String text)
	{
		super(text, 10);
	}
}
