/*
 * A plain JFrame that ignores the close button itself, so each window listener decides whether to
 * dispose.
 */
package com.syrorio.shelp.util.swing.customlaf;

import javax.swing.JFrame;

/**
 * The suite's main window frame. Closing is left to its window listeners, which may ask first.
 */
public class SimpleHelpLiquidLnfFrame extends JFrame
{
	public SimpleHelpLiquidLnfFrame(String title)
	{
		super(title);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
}
