package utils.swing.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel laid out by GridBagLayout, each component added with its cell, span, weights, anchor
 * and fill, and the panel's insets around every cell.
 */
public class GbPanel extends JPanel
{
	Insets insets;
	
	public GbPanel(Insets insets)
	{
		super(new GridBagLayout());
		this.insets = insets;
	}
	
	public void add(Component c, int x, int y, int w, int h, int wx, int wy, int anchor, int fill)
	{
		add(c, new GridBagConstraints(x, y, w, h, wx, wy, anchor, fill, (Insets)insets.clone(), 0, 0));
	}
}
