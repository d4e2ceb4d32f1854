/*
 * Tree node that can carry its own icon and can find a child by user object. A child is found
 * either by a linear scan using equals, or by a binary search that assumes the children are
 * already sorted.
 */
package com.syrorio.utils.gui.checktree;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class IconNode extends DefaultMutableTreeNode {

	Icon icon = null;

	/**
	 * setIcon sets this flag together with the icon; setUseOwnIcon can clear it again and keep the
	 * icon.
	 */
	protected boolean useOwnIcon = false;

	/**
	 * Only the user object and allowsChildren are compared; the icon is ignored. A null user
	 * object on this side skips the user-object check. Children of one parent are equal only to
	 * themselves, so the parent's index lookup finds the very node.
	 */
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		} else if (!(object instanceof IconNode)) {
			return false;
		}
		IconNode inode = (IconNode) object;
		if (this.parent != null && this.parent == inode.parent) {
			return this == inode;
		}
		if (this.userObject != null && !this.userObject.equals(inode.userObject)) {
			return false;
		}
		if (this.allowsChildren != inode.allowsChildren) {
			return false;
		}
		return true;
	}

	public IconNode() {
		this( null );
	}
	public IconNode(Object userObject) {
		this(userObject, true, false);
	}
	public IconNode(Object userObject, boolean isSelected) {
	    this (userObject, true, isSelected);
	}
	public IconNode(Object userObject, boolean allowsChildren, boolean isSelected) {
		super(userObject, allowsChildren);
	}
	public void setIcon(Icon icon) {
		this.icon = icon;
		useOwnIcon = true;
	}
	public Icon getIcon() {
		return icon;
	}
	public boolean getUseOwnIcon() {
		return useOwnIcon;
	}
	public void setUseOwnIcon(boolean b) {
		useOwnIcon = b;
	}

	/**
	 * Binary search that orders user objects by their toString() text, so the children must
	 * already be in that order. It returns the index on a hit, else -(insertion point) - 1, and -1
	 * when the children vector was never created.
	 */
	public int searchForUserObjectOrInsertionPoint(Object o) {
		if (children == null) {
			return -1;
		}
		return Collections.binarySearch(children, o, new UserObjectComparator(null));
	}

	/**
	 * The same search, with user objects ordered by c, which must match the children's order.
	 */
	public int searchForUserObjectOrInsertionPoint(Object o, Comparator c) {
		if (children == null) {
			return -1;
		}
		return Collections.binarySearch(children, o, new UserObjectComparator(c));
	}

	private class UserObjectComparator implements Comparator {
		Comparator objectComparator;
		public UserObjectComparator (Comparator objComp) {
			objectComparator = objComp;
		}
		/**
		 * Either argument may be a node or a bare key. Nodes are unwrapped to their user object,
		 * so a search key need not be wrapped in a node.
		 */
		public int compare(Object x1, Object x2) {
			Object o1 = x1, o2 = x2;
			if (x1 instanceof IconNode) {
				o1 = ((IconNode) x1).userObject;
			}
			if (x2 instanceof IconNode) {
				o2 = ((IconNode) x2).userObject;
			}
			if (objectComparator == null) {
				return o1.toString().compareTo(o2.toString());
			} else {
				return objectComparator.compare(o1, o2);
			}
		}
	}
	public IconNode getChildByUserObject(Object o) {
		for (int i = 0; i < getChildCount(); i++) {
			IconNode tmp = (IconNode) getChildAt(i);
			// Each child's user object is the receiver of equals, so every child checked must have
			// a non-null user object.
			if (tmp.getUserObject().equals(o)) {
				return tmp;
			}
		}
		return null;
	}

	/**
	 * Returns the live children field itself, which may be null when no child was ever added.
	 */
	public Vector getChildrenVector() {
		return children;
	}
}
