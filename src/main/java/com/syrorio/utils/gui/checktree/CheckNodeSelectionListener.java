/*
 * Toggles the check state of an IconCheckNode when the mouse is released over the small area just
 * left of its row, then tells the tree model that the node changed.
 */
package com.syrorio.utils.gui.checktree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class CheckNodeSelectionListener extends MouseAdapter {
	protected JTree tree;
	/**
	 * Pixel offsets subtracted from the event position before any hit test; both stay zero with
	 * the one-argument constructor.
	 */
	int lmargin = 0;
	int tmargin = 0;
	public CheckNodeSelectionListener(JTree tree) {
		this.tree = tree;
	}
	public CheckNodeSelectionListener(JTree tree, int lmargin, int tmargin) {
		this.tree = tree;
		this.lmargin = lmargin;
		this.tmargin = tmargin;
	}
	protected JTree getTree() {
		return tree;
	}
	public void mouseReleased(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		x -= lmargin;
		y -= tmargin;
		int row = tree.getRowForLocation(x, y);
		TreePath path = tree.getPathForLocation(x, y);
		if (path != null && path.getLastPathComponent() instanceof IconCheckNode) {
			IconCheckNode node = (IconCheckNode) path.getLastPathComponent();

			int indent = UIManager.getInt("Tree.leftChildIndent");
			indent += UIManager.getInt("Tree.rightChildIndent");
			// Counts indent steps for the node's depth. With a visible root, a root child gives 1;
			// with a hidden root it drops to 0, so root children start at the left edge.
			int pathCount = path.getPathCount() - 1;
			if ( !tree.isRootVisible() ) {
				pathCount--;
			}
			// only react to clicks on the check box area of the row
			if ( x < indent * pathCount || x > indent * pathCount + 10) {
				return;
			}
			boolean isSelected = !node.isSelected();
			node.setSelected(isSelected);
			((DefaultTreeModel) tree.getModel()).nodeChanged(node);
			// the first row needs a revalidate to be redrawn correctly
			if (row == 0) {
				tree.revalidate();
				tree.repaint();
			}
		}
	}
}
