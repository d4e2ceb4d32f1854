package utils.swing.utils;

import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Reapplies a saved TreeState to a tree: expanded paths first, then the selection.
 * TreeUtil.loadState runs it on the event thread.
 */
public class LoadStateThread implements Runnable
{
	JTree tree;
	TreeState state;
	Comparator recreateComparator;
	public LoadStateThread(JTree tree, TreeState state, Comparator recreateComparator)
	{	this.tree = tree;
		this.recreateComparator = recreateComparator; 	//If not null - this is used to recreate TreeStates that may
														//have same TreePath's with different nodes. This mostly useful
														//for dynamic tree's, with background reloads.
		this.state = state;
	}
	public void run()
	{	if (recreateComparator != null)
			recreateTreeStateByComparison(state, tree, recreateComparator);
		for (int i=0;i<state.expanded.size();i++)
		{	TreePath path = (TreePath)state.expanded.get(i);
			tree.expandPath(path);
		}
		tree.setSelectionPaths(state.selection);
		if (state.selection != null)
		{	TreePath path[] = new TreePath[state.selection.length];
			for (int i=0;i<state.selection.length;i++)
			{	path[i] = state.selection[i];
			}
			tree.setSelectionPaths(path);
		}
		tree.repaint();
	}
	private static void recreateTreeStateByComparison(TreeState state, JTree tree, Comparator c)
	{	if (state.selection != null)
			for (int i=0;i<state.selection.length;i++)
			{	state.selection[i] =
					recreateTreePathByComparison(state.selection[i], tree, c);
			}
		for (int i=0;i<state.expanded.size();i++)
		{	state.expanded.set(i, recreateTreePathByComparison((TreePath)state.expanded.get(i), tree,c));
		}
	}

	// Iterates through the treepaths to find nodes that match identically
	// nodes in the tree. When matches are found, replaces the path element
	private static TreePath recreateTreePathByComparison(TreePath path, JTree tree, Comparator c)
	{	Object[] list = path.getPath();
		TreeModel model = tree.getModel();

		// Attempt to replace the root
		Object o = model.getRoot();
		int index = 0;
		if (c.compare(o, list[index]) == 0)
		{	// Replace the root
			list[index] = o;
			index++;
		}
		// Stop once a match was found for all elements
		for (int i=0;i<model.getChildCount(o) && index < list.length;i++)
		{	Object test = model.getChild(o, i);
			if (c.compare(list[index], test) == 0)
			{	list[index] = test;
				index++;
				o = test;
				// Setting i to -1 makes the loop's i++ restart at child 0 of the newly matched
				// node.
				i = -1;
			}
		}
		path = new TreePath(list);
		return path;
	}
}
