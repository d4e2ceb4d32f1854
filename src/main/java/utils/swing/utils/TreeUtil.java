package utils.swing.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeUtil
{
	private static class TreeUpdate implements Runnable
	{
		JTree tree;
		public TreeUpdate(JTree tree)
		{	this.tree = tree;
		}
		public void run()
		{	tree.updateUI();
		}
	}

	/**
	 * Detaches all selection listeners and returns them as an opaque token for
	 * restoreSelectionEvents. Listeners added in between are kept.
	 */
	public static Object blockSelectionEvents(JTree tree)
	{	TreeSelectionListener[] listeners = tree.getTreeSelectionListeners();
		for (int i=0;i<listeners.length;i++)
		{	tree.removeTreeSelectionListener(listeners[i]);
		}
		return listeners;
	}
	/**
	 * The token must be the array returned by blockSelectionEvents.
	 */
	public static void restoreSelectionEvents(JTree tree, Object listeners)
	{	TreeSelectionListener[] list = (TreeSelectionListener[])listeners;
		for (int i=0;i<list.length;i++)
		{	tree.addTreeSelectionListener(list[i]);
		}
	}
	/**
	 * Runs synchronously on the event thread; from any other thread it is queued and this returns
	 * at once.
	 */
	public static void updateUI(JTree tree)
	{
	        if(javax.swing.SwingUtilities.isEventDispatchThread()) {
	            // If called in the edt don't sent event to queue: direct run
	            (new TreeUpdate(tree)).run();;
	        }else{
	            SwingUtilities.invokeLater(new TreeUpdate(tree));
	        }
	}

	/*
	 * This is a workaround for unseen nodes at the root of the JTree. This could happen if you want to
	 * show the contents of a root node, but don't want to show the node itself.
	 * IE:
	 *  -root
	 * +	-subobj
	 * +	-subobj
	 * +	subobj
	 * it would be like
	 *  -root
	 * 	-subobj
	 * 		-subobj
	 * 		-subobj
	 *
	 * This can cause a tree to not contain any children visible.
	 * This routine will expand roots that hit this.
	 */
	public static void ensureRootsVisible(JTree tree)
	{
		// With a hidden root, each child of the root is expanded so that the second level shows.
		if (!tree.isRootVisible())
		{
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			Object[] path = new Object[2];
			path[0]=root;
			for (int i=0;i<model.getChildCount(root);i++)
			{
				path[1] = model.getChild(root,i);
				tree.expandPath(new TreePath(path));
			}
		}
		else
		{
			// With a visible root, row 0 is the root itself.
			tree.expandRow(0);
		}
	}

	public static void expandTree(JTree tree)
	{
		TreeModel model = tree.getModel();
		// 1000000 acts as a depth limit, so the whole tree is expanded.
		expandNode(tree, model, model.getRoot(), new Object[]{}, 0, 1000000);
	}
	public static void expandTree(JTree tree, int maxdepth)
	{
		TreeModel model = tree.getModel();
		expandNode(tree, model, model.getRoot(), new Object[]{}, 0, maxdepth);
	}
	/**
	 * cur is the depth of o, with the root at 0. Nodes deeper than max are skipped, so a max of 1
	 * expands the root and its children. Each level builds its own path array.
	 */
	private static void expandNode(JTree tree, TreeModel model, Object o, Object[] parents, int cur, int max)
	{	if (cur>max)
			return;
		Object[] tmp = new Object[parents.length+1];
		for (int i=0;i<parents.length;i++)
			tmp[i] = parents[i];
		tmp[parents.length] = o;
		TreePath path = new TreePath(tmp);
		tree.expandPath(path);
		for (int i=0;i<model.getChildCount(o);i++)
		{	expandNode(tree, model, model.getChild(o,i), tmp, cur+1,max);
		}
	}

	public static void collapseTree(JTree tree, int maxdepth)
	{
		TreeModel model = tree.getModel();
		collapseNode(tree, model, model.getRoot(), new Object[]{}, 0,maxdepth);
		// With a hidden root, a collapsed root would show nothing, so its first level is reopened.
		if(!tree.isRootVisible())
		tree.expandPath(new TreePath(model.getRoot()));
	}

	/**
	 * Children are collapsed before their parent, so descendants lose their expanded state instead
	 * of being only hidden under a collapsed ancestor.
	 */
	private static void collapseNode(JTree tree, TreeModel model, Object o, Object[] parents, int cur, int max)
	{	if (cur>max)
			return;
		Object[] tmp = new Object[parents.length+1];
		for (int i=0;i<parents.length;i++)
			tmp[i] = parents[i];
		tmp[parents.length] = o;
		for (int i=0;i<model.getChildCount(o);i++)
		{	collapseNode(tree, model, model.getChild(o,i), tmp,cur+1,max);
		}
		TreePath path = new TreePath(tmp);
		tree.collapsePath(path);
	}
	/*
	 * This saves the state of a tree - builds treestate - into the parameter object.
	 */
	public static void saveState(JTree tree, TreeState state)
	{
	    // Updates state in place on the event thread and blocks until done when called from
	    // another thread. Errors are printed, not thrown.
	    if (tree == null)
	        return;
	        StaticSaveStateThread saveState = new StaticSaveStateThread(tree, state);
	        // Ensure we are not in the dispatch thread
	        if (!javax.swing.SwingUtilities.isEventDispatchThread())
	        {
	            try
	            {
	                SwingUtilities.invokeAndWait(saveState);
	            }catch(Throwable t)
	            {
	                t.printStackTrace();
	            }
	        } else {
	            saveState.run();
	        }
	}


	public static Object saveState(JTree tree)
	{
		// Returns a new TreeState as Object, or null for a null tree. If invokeAndWait fails
		// before run finishes, getState returns null.
		if (tree == null)
			return null;
			SaveStateThread saveState = new SaveStateThread(tree);
			// Ensure we are not in the dispatch thread
			if (!javax.swing.SwingUtilities.isEventDispatchThread())
			{
				try
				{
					SwingUtilities.invokeAndWait(saveState);
				}catch(Throwable t)
				{	t.printStackTrace();
				}
			} else
				saveState.run();

			return saveState.getState();
	}
	/*
	 * Loading a tree state usually involves cases where the treestate
	 * is loaded into a different jtree than it was saved from AND
	 * where the original values may not exactly match - but by a compare
	 * operation are the same.
	 *
	 * This has most use when a background refresh has occured on a live
	 * tree - some tree nodes may have changed identity but not equality
	 * and you dont want the tree to forget what was selected...
	 */
	public static void loadState(JTree tree, Object stateObject)
	{	if (tree != null && stateObject != null)
		{	loadState(tree, stateObject, null);
		}
	}

	private static HashMap TREE_LOCK_MAP = new HashMap();
	/**
	 * One lock object per tree, created on first request. The map keeps the tree referenced.
	 */
	public static Object getLockForTree(JTree tree)
	{	synchronized(TREE_LOCK_MAP)
		{	Object lock = TREE_LOCK_MAP.get(tree);
			if (lock == null)
			{	lock = new Object();
				TREE_LOCK_MAP.put(tree, lock);
			}
			return lock;
		}
	}

	/**
	 * Blocks until the state is applied when called off the event thread. A non-null comparator
	 * rewrites the state's paths in place.
	 */
	public static void loadState(JTree tree, Object stateObject, Comparator recreateComparator)
	{	LoadStateThread thread = new LoadStateThread(tree, (TreeState)stateObject, recreateComparator);
		// Use this var to do the load

		// Ensure we are not in the dispatch thread
		if (!javax.swing.SwingUtilities.isEventDispatchThread())
		{
			try
			{
				SwingUtilities.invokeAndWait(thread);
			}catch(Throwable t)
			{	t.printStackTrace();
			}
		} else
			thread.run();
	}
	/*
	 * simply returns the user selected objects from a tree
	 */
	public static Object[] getSelected(JTree tree)
	{	TreePath[] paths = tree.getSelectionPaths();
		// The result is an empty array rather than null when nothing is selected.
		if (paths == null)
			return new Object[] {};
		ArrayList pathList = new ArrayList();
		for (int i=0;i<paths.length;i++)
		{	TreePath path = paths[i];
			if (path != null)
				pathList.add(path.getLastPathComponent());
		}
		return pathList.toArray();
	}
	/*
	 * simply returns the user selected object from a tree
	 */
	public static Object getSingleSelected(JTree tree)
	{
		TreePath path = tree.getSelectionPath();
		if (path != null)
			return path.getLastPathComponent();
		return null;
	}
	/*
	 * Selects the given node, expanding its ancestors on the way
	 */
	public static void setSelected(JTree tree, Object o)
	{	if (o == null)
			tree.setSelectionPath(null);
		else
		{	TreeModel model = tree.getModel();
			Object root = model.getRoot();
			Stack stack = new Stack();
			setSelected(stack, tree, root, o);
		}
	}
	/*
	 * Recursively finds a node to select.
	 */
	public static void setSelected(Stack stack, JTree tree, Object node, Object toSelect)
	{	stack.push(node);
		if (node.equals(toSelect))
		{	Object[] path = new Object[] {};
			// The path grows by one element per step. E.g. for stack [R, A, B] it expands [R],
			// then [R, A], then selects [R, A, B].
			for (int i=0;i<stack.size();i++)
			{	Object[] npath = new Object[path.length+1];
				System.arraycopy(path, 0, npath, 0, path.length);
				path = npath;
				path[i]=stack.get(i);
				if (i==stack.size()-1)
					tree.setSelectionPath(new TreePath(path));
				else
					tree.expandPath(new TreePath(path));
			}
		}
		else
		{	TreeModel model = tree.getModel();
			for (int i=0;i<model.getChildCount(node);i++)
			{	Object child = model.getChild(node, i);
				setSelected(stack, tree, child, toSelect);
			}
		}
		// Pop so the stack is right for the next sibling.
		stack.pop();
	}

}
