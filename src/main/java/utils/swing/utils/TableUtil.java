/*
 * Queues a table's UI refresh and repaint on the Swing event thread, so it can be requested from
 * any thread.
 */
package utils.swing.utils;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class TableUtil
{
	private static class TableUpdate implements Runnable
	{
		JTable table;
		public TableUpdate(JTable table)
		{	this.table = table;
		}
		public void run()
		{	table.updateUI();
			table.repaint();
		}
	}

	public static void updateUI(JTable table)
	{	SwingUtilities.invokeLater(new TableUpdate(table));
	}
}
