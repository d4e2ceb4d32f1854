/*
 * Callback telling a page's owner that the content changed and whether it is valid.
 */
package com.syrorio.utils.gui.pagedproperties;

public interface PageListener
{
	public void contentChanged(boolean isValid);
}
