/*
 * Holds a tree's selected paths and expanded paths. States are kept per component in a static
 * synchronized map. Each state can render itself as text.
 */
package utils.swing.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.TreePath;

public class TreeState
{
	/**
	 * Null when nothing is selected, as JTree.getSelectionPaths returns.
	 */
	TreePath[] selection;
	ArrayList expanded = new ArrayList();
	/**
	 * Entries are never removed, so every component passed in stays referenced by this map.
	 */
	private static final HashMap TREE_STATE_MAP = new HashMap();
	/*
	 * Returns the stored state for the provided component, creating it if missing.
	 */
	public static TreeState getStateFor(Component comp )
	{
		// A null component gets null back and adds no map entry.
		if(comp==null)
			return null;

		synchronized( TREE_STATE_MAP )
		{
			TreeState state = (TreeState)TREE_STATE_MAP.get( comp );
			if( state == null )
			{
				state = new TreeState();
				TREE_STATE_MAP.put( comp, state );
			}
			return state;
		}
	}

	/**
	 * Joins each element's string form with " > ", so the path [root, A, B] gives "root > A > B".
	 */
	public String getDataCounterPath(TreePath path)
	{	StringBuffer buffer = new StringBuffer();
		Object dcs[] = path.getPath();
		for (int i=0;i<dcs.length;i++)
		{	if (i>0)
				buffer.append(" > ");
			buffer.append(dcs[i]);
		}
		return buffer.toString();
	}
	public String toString()
	{	StringBuffer buffer = new StringBuffer();
		buffer.append("Tree State Begins\n");
		if (selection != null)
			for (int i=0;i<selection.length;i++)
			{	buffer.append("\tSelection ").append(i).append(" = ").append(getDataCounterPath(selection[i])).append("\n");
			}
		for (int i=0;i<expanded.size();i++)
		{	buffer.append("\tExpanded ").append(i).append(" = ").append(getDataCounterPath((TreePath)expanded.get(i))).append("\n");
		}
		buffer.append("Tree State Ends\n");
		return buffer.toString();
	}

	/**
	 * Gives the same selection lines as toString, or an empty string when there is no selection.
	 */
	public String getSelection()
	{	StringBuffer buffer = new StringBuffer();
		if (selection != null)
			for (int i=0;i<selection.length;i++)
			{	buffer.append("\tSelection ").append(i).append(" = ").append(getDataCounterPath(selection[i])).append("\n");
			}
		return buffer.toString();
	}
}
