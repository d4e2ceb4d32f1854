/*
 * Close button icon for a tab. On its first paint it registers itself as a mouse listener on the
 * tab pane that paints it. Each paint records where it was drawn. Mouse moves inside that box set
 * a hover flag and repaint the pane so the hover image is shown. A release inside the box removes
 * the pane's currently selected tab and detaches the listeners.
 */
package utils.swing.tab;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

public class TabCloseIcon extends MouseAdapter implements Icon {
	private final Icon mIcon;
	private JTabbedPane mTabbedPane = null;
	/**
	 * Hit box from the latest paint; it is set in the same call that registers the listeners, so
	 * the handlers never see it null.
	 */
	private transient Rectangle mPosition = null;
	private boolean hover = false;

	public TabCloseIcon(Icon icon) {
		mIcon = icon;
	}

	public TabCloseIcon() throws ClassNotFoundException {
		this(new ImageIcon(TabCloseIcon.class.getResource("icons/cross_disabled.png")));
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (mTabbedPane == null) {
			// The cast assumes the painting component is a JTabbedPane.
			mTabbedPane = (JTabbedPane) c;
			mTabbedPane.addMouseListener(this);
			mTabbedPane.addMouseMotionListener(this);
		}
		// Refreshed on every paint, so the hit box follows the tab when the layout moves it.
		mPosition = new Rectangle(x, y, getIconWidth(), getIconHeight());
		System.out.println(hover);
		if (hover)
		{
			Icon hoverIcon =new ImageIcon(TabCloseIcon.class.getResource("icons/cross.png"));
			hoverIcon.paintIcon(c, g, x, y);
		}
		else
			mIcon.paintIcon(c, g, x, y);
	}

	public void mouseReleased(MouseEvent e) {
		System.out.println(mPosition);
		if (e.isConsumed()) {
			return;
		} else if (mPosition.contains(e.getX(), e.getY())) {
			int index = mTabbedPane.getSelectedIndex();
			// The listeners are detached before the tab is removed, so this icon stops handling
			// the pane's events.
			mTabbedPane.removeMouseListener(this);
			mTabbedPane.removeMouseMotionListener(this);
			mTabbedPane.remove(index);
			e.consume();
		}
	}
	
	/**
	 * Hover is cleared only on the first move outside the box, so moves outside do not keep
	 * repainting.
	 */
	public void mouseMoved(MouseEvent e)
	{ 	if (mPosition.contains(e.getX(), e.getY())) {
			int index = mTabbedPane.getSelectedIndex();
			hover = true;
			mTabbedPane.getComponentAt(index).repaint();
			System.out.println(hover);
			mTabbedPane.repaint();
			
		}
		else if (hover) {
			// Repaint so paintIcon draws the plain image again.
			hover = false;
			mTabbedPane.repaint();
		}
	}

	/**
	 * The size always comes from the plain icon, so the hover image is drawn in the same box.
	 */
	public int getIconWidth() {
		return mIcon.getIconWidth();
	}

	public int getIconHeight() {
		return mIcon.getIconHeight();
	}
}
