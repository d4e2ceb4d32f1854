/*
 * Checks that expansion and selection saved by TreeUtil.saveState come back through loadState on a
 * separately built tree of equal text. It also checks that TableUtil.updateUI makes a table pick
 * up a changed look-and-feel background. The tree helpers build the same shape each time and
 * address nodes by child index, so paths can be compared between the two trees.
 */
package utils.swing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class TreeUtilTest
{
	/**
	 * Shape: root with children a and b. Each has one child (a1, b1), which has one child (a11,
	 * b11).
	 */
	static JTree build()
	{
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		for (String name : new String[] {"a", "b"})
		{
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(name);
			DefaultMutableTreeNode m = new DefaultMutableTreeNode(name + "1");
			m.add(new DefaultMutableTreeNode(name + "11"));
			n.add(m);
			root.add(n);
		}
		return new JTree(root);
	}

	/**
	 * Follows child indices from the root. For example, (1, 0, 0) gives root > b > b1 > b11.
	 */
	static TreePath path(JTree tree, int... index)
	{
		Object node = tree.getModel().getRoot();
		TreePath p = new TreePath(node);
		for (int i : index)
			p = p.pathByAddingChild(node = tree.getModel().getChild(node, i));
		return p;
	}

	@Test(timeout = 10000)
	public void savedStateComesBackOnARebuiltTree() throws Exception
	{
		JTree tree = build();
		tree.expandPath(path(tree, 1, 0));
		tree.setSelectionPath(path(tree, 1, 0, 0));
		Object state = TreeUtil.saveState(tree);

		// The rebuilt tree has new node objects, and the comparator given to loadState compares
		// nodes by their text.
		JTree rebuilt = build();
		Comparator byName = (x, y) -> x.toString().compareTo(y.toString());
		TreeUtil.loadState(rebuilt, state, byName);
		assertTrue(rebuilt.isExpanded(path(rebuilt, 1, 0)));
		// a was never expanded, so it must stay collapsed.
		assertFalse(rebuilt.isExpanded(path(rebuilt, 0)));
		assertEquals(path(rebuilt, 1, 0, 0), rebuilt.getSelectionPath());
		// The selected path is rendered as node texts joined by " > ".
		assertEquals("root > b > b1 > b11", ((TreeState) state).getDataCounterPath(rebuilt.getSelectionPath()));
	}

	@Test(timeout = 10000)
	public void tableTakesNewLookAndFeelColoursOnUpdateUI() throws Exception
	{
		// The previous default is restored in finally so later code does not see the green
		// background.
		Object old = UIManager.get("Table.background");
		JTable table = new JTable(new String[][] {{""}}, new String[] {"c"});
		table.setSize(100, 16);
		try
		{
			// A ColorUIResource counts as a look-and-feel default, which Swing replaces on a later
			// UI update, unlike a colour set by the application.
			UIManager.put("Table.background", new ColorUIResource(Color.GREEN));
			TableUtil.updateUI(table);
			// This empty task waits until anything updateUI put on the event queue has run, before
			// the old default is restored.
			SwingUtilities.invokeAndWait(() -> {});
		}
		finally
		{
			UIManager.put("Table.background", old);
		}
		BufferedImage img = new BufferedImage(100, 16, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> table.paint(img.getGraphics()));
		// (50, 8) is the middle of the only cell, so green there means the new default was
		// installed.
		assertEquals(Color.GREEN.getRGB(), img.getRGB(50, 8));
	}
}
