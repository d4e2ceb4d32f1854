/*
 * Captures a JTree's selection and every expanded path into a new TreeState. It walks the model
 * depth-first from the root. getState returns null until run has executed.
 */
package utils.swing.utils;

import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class SaveStateThread implements Runnable
{
	JTree tree;
	TreeState state;

	public SaveStateThread(JTree tree)
	{	this.tree = tree;
	}

	public void run()
	{	state = new TreeState();
		state.selection = tree.getSelectionPaths();
		Stack stack = new Stack();
		if (tree.getModel().getRoot() != null)
		{	saveExpanded(state, stack, tree, tree.getModel(), tree.getModel().getRoot());
		}
	}
	private void saveExpanded(TreeState state, Stack stack, JTree tree, TreeModel model, Object o)
	{	stack.push(o);
		// The stack holds the nodes from the root to the current one, so child A of root R gives
		// the path [R, A]. The pop at the end restores the stack for the next sibling.
		TreePath path = new TreePath(stack.toArray());
		if (tree.isExpanded(path))
			state.expanded.add(path);

		int len = model.getChildCount(o);
		for (int i=0;i<len;i++)
		{	Object child = model.getChild(o, i);
			saveExpanded(state, stack, tree, model, child);
		}
		stack.pop();
	}

	public Object getState()
	{	return state;
	}

}
