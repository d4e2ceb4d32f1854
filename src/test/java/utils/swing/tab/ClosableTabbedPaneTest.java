/*
 * Builds a two-tab ClosableTabbedPane on the event thread and sends mouse releases across the
 * selected tab from its left edge until one closes it. It then checks that the second tab is gone
 * and that the closing point lies beyond the tab's 16-pixel icon.
 */
package utils.swing.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ClosableTabbedPaneTest
{
	@Test(timeout = 10000)
	public void theCrossClosesTheSelectedTab() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			ClosableTabbedPane pane = new ClosableTabbedPane();
			pane.addTab("one", new JLabel("1"));
			pane.addTab("two", new JLabel("2"));
			pane.setIconAt(0, new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)));
			pane.setIconAt(1, new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)));
			pane.setSelectedIndex(1);
			pane.setSize(400, 200);
			// Layout and one paint must happen first so that getBoundsAt returns real tab bounds.
			pane.doLayout();
			pane.paint(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB).getGraphics());

			Rectangle tab = pane.getBoundsAt(1);
			int x = tab.x;
			// x++ runs once more after the closing release, so x ends one past where the tab
			// closed. The assert therefore means the close point was at tab.x + 16 or beyond.
			for (; x < tab.x + tab.width && pane.getTabCount() == 2; x++)
				pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_RELEASED, 0, 0, x, tab.y + tab.height / 2, 1, false, MouseEvent.BUTTON1));
			assertEquals(1, pane.getTabCount());
			assertEquals("one", pane.getTitleAt(0));
			assertTrue("closed by the cross, right of the tab's own icon", x > tab.x + 16);
		});
	}
}
