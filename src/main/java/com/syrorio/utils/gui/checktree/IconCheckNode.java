/*
 * Tree node with a check state. In child-selection mode, setting the state pushes the same value
 * to each child, and on down through the children that are also in that mode.
 */
package com.syrorio.utils.gui.checktree;

import java.util.Enumeration;

public class IconCheckNode extends IconNode {

    public final static int SINGLE_SELECTION = 0;
    public final static int CHILD_SELECTION = 1;
	/**
	 * Only CHILD_SELECTION starts the cascade, so SINGLE_SELECTION or any other value changes just
	 * this node.
	 */
	protected int selectionMode;
	protected boolean isSelected;
	
	public IconCheckNode() {
		this( null );
	}
	public IconCheckNode(Object userObject) {
		this(userObject, true, false);
	}
	public IconCheckNode(Object userObject, boolean isSelected) {
	    this (userObject, true, isSelected);
	}
	public IconCheckNode(Object userObject, boolean allowsChildren, boolean isSelected) {
		super(userObject, allowsChildren);
		this.isSelected = isSelected;
		setSelectionMode(CHILD_SELECTION); // CHILD_SELECTION by default
	}
	public void setSelectionMode(int mode) {
		selectionMode = mode;
	}
	public int getSelectionMode() {
		return selectionMode;
	}
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		if ((selectionMode == CHILD_SELECTION) && (children != null)) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
			    // Every child must be an IconCheckNode here, or the cast throws
			    // ClassCastException.
			    IconCheckNode node = (IconCheckNode) e.nextElement();
				node.setSelected(isSelected);
			}
		}
	}
	public boolean isSelected() {
		return isSelected;
	}
}
