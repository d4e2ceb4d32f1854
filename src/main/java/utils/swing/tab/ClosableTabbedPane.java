/*
 * Tab pane whose setIconAt pairs each tab icon with a close icon drawn beside it. The checked
 * exception from building the close icon is rethrown unchecked.
 */
package utils.swing.tab;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

import utils.swing.icons.CombinedIcon;

public class ClosableTabbedPane extends JTabbedPane
{
	public void setIconAt(int index, Icon icon){
		try {
			// The second entry of the first offset array is the tab icon width plus 4, so a
			// 16-pixel icon gives 20.
			CombinedIcon combi = new CombinedIcon(new Icon[] {icon, new TabCloseIcon()}, new int[] {0, icon.getIconWidth() + 4}, new int[] {0, 0});
			super.setIconAt(index, combi);
		} catch (ClassNotFoundException e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
