package com.syrorio.utils.gui;

import javax.swing.JToolBar;

/**
 * A tool bar that stays where it is placed unless made floatable.
 */
public class FixedToolbar extends JToolBar
{
	public FixedToolbar(int orientation, boolean floatable)
	{
		super(orientation);
		setFloatable(floatable);
	}
}
