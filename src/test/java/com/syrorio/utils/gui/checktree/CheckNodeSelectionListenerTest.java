/*
 * Checks CheckNodeSelectionListener by sending mouse releases into a JTree of IconCheckNodes, and
 * that removing one of two IconNodes with equal text removes that very node.
 */
package com.syrorio.utils.gui.checktree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class CheckNodeSelectionListenerTest
{
	static void click(JTree tree, IconCheckNode node, int dx)
	{
		Rectangle r = tree.getPathBounds(new TreePath(node.getPath()));
		// A release dx pixels right of the row's left edge, at its vertical middle.
		tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, r.x + dx, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test(timeout = 10000)
	public void aClickOnTheBoxSelectsTheNodeAndInChildModeItsChildren() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			IconCheckNode root = new IconCheckNode("root");
			IconCheckNode folder = new IconCheckNode("folder");
			IconCheckNode file = new IconCheckNode("file");
			IconCheckNode single = new IconCheckNode("single");
			IconCheckNode inner = new IconCheckNode("inner");
			root.add(folder);
			folder.add(file);
			root.add(single);
			single.add(inner);
			single.setSelectionMode(IconCheckNode.SINGLE_SELECTION);
			JTree tree = new JTree(root);
			tree.addMouseListener(new CheckNodeSelectionListener(tree));
			tree.expandRow(0);
			tree.setSize(300, 200);

			// 5 px lands on the check box; in the default mode the child is ticked along with the
			// folder.
			click(tree, folder, 5);
			assertTrue(folder.isSelected());
			assertTrue(file.isSelected());

			// single is in SINGLE_SELECTION mode, so its child is left as it was.
			click(tree, single, 5);
			assertTrue(single.isSelected());
			assertFalse(inner.isSelected());

			// 30 px lands on the text, which does not toggle the box.
			click(tree, folder, 30);
			assertTrue(folder.isSelected());
			click(tree, folder, 5);
			assertFalse(folder.isSelected());
			assertFalse(file.isSelected());
		});
	}

	@Test(timeout = 5000)
	public void removingOneOfTwoEqualSiblingsRemovesThatOne()
	{
		// none has no user object and sits between the two equal "x" nodes.
		IconNode root = new IconNode("root"), first = new IconNode("x"), second = new IconNode("x"), none = new IconNode();
		root.add(first);
		root.add(none);
		root.add(second);
		assertEquals(1, root.getIndex(none));
		// second is removed by identity: first stays at index 0 and two children remain.
		new DefaultTreeModel(root).removeNodeFromParent(second);
		assertSame(first, root.getChildAt(0));
		assertEquals(2, root.getChildCount());
	}
}
