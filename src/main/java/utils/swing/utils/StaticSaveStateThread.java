/*
 * Updates a caller's existing TreeState in place. It replaces the selection and brings the
 * expanded list in line with the tree, adding newly expanded paths and dropping collapsed ones.
 */
package utils.swing.utils;

import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class StaticSaveStateThread implements Runnable
{
	JTree tree;
	TreeState state;

	public StaticSaveStateThread(JTree tree, TreeState state)
	{	this.tree = tree;
		this.state = state;
	}

	public void run()
	{	state.selection = tree.getSelectionPaths();
		Stack stack = new Stack();
		if (tree.getModel().getRoot() != null)
		{	saveExpanded(state, stack, tree, tree.getModel(), tree.getModel().getRoot());
		}
	}
	private void saveExpanded(TreeState state, Stack stack, JTree tree, TreeModel model, Object o)
	{	stack.push(o);
		TreePath path = new TreePath(stack.toArray());
		// The contains checks keep out duplicates, so repeated saves into one state do not grow
		// the list. Paths of nodes no longer in the model stay in the list because the walk never
		// reaches them.
		if (tree.isExpanded(path))
		{	if (!state.expanded.contains(path))
				state.expanded.add(path);
		}
		else if (state.expanded.contains(path))
			state.expanded.remove(path);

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
