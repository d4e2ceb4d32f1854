/*
 * Base for one page of editable settings. Subclasses load, check and save an object. Edits are
 * reported through contentChanged, which first swaps the page's button icon between a normal and
 * an error-overlay version and then calls the listener.
 */
package com.syrorio.utils.gui.pagedproperties;

import utils.swing.images.ImageLoader;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class PropertiesPage extends JPanel
{
	protected PageListener listener;

	private JButton associatedButton = null;
	private Icon associatedIcon = null;
	private Icon associatedIconError = null;

    public abstract void save(Object saveObject);
    public abstract void load(Object loadObject);
    public abstract boolean checkValid();
    public void saveComplete(Object saveObject) {}

	public void setIcon(JButton button, Icon icon)
	{
		associatedButton = button;
		associatedIcon = icon;
		// The error icon is built once here by drawing an error image over the given icon.
		associatedIconError = ImageLoader.getOverlayedIcon(associatedIcon, ImageLoader.getImageIcon("images/16/general/error.png"));
	}

    public PropertiesPage(PageListener listener)
    {
        this.listener = listener;
    }

	/**
	 * setIcon must be called before this, because adjustIcon uses the button without a null check.
	 */
	protected void contentChanged(boolean isValid)
	{
		adjustIcon(isValid);
        listener.contentChanged(isValid);
	}

	private void adjustIcon(boolean isValid)
	{
		if(isValid)
		{
			if(associatedButton.getIcon() != associatedIcon)
				associatedButton.setIcon(associatedIcon);
		}
		else
		{
			if(associatedButton.getIcon() != associatedIconError)
				associatedButton.setIcon(associatedIconError);
		}
	}
}
