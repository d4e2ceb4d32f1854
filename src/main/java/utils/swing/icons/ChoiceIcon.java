/*
 * Delegates size and painting to one icon in an array, picked by an index that starts at the first
 * entry.
 */
package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class ChoiceIcon implements Icon{
	Icon[] icons;
	int choice=0;
	
	public ChoiceIcon(Icon[] icons){
		this.icons = icons;
	}
	
	public void setIcons(Icon[] icons){
		this.icons = icons;
	}
	
	/**
	 * The index is unchecked, so an index outside the array makes the later size and paint calls
	 * throw.
	 */
	public void setShownIcon(int index){
		choice = index;
	}

	public int getIconHeight() {
		return icons[choice].getIconHeight();
	}

	public int getIconWidth() {
		return icons[choice].getIconWidth();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		icons[choice].paintIcon(c, g, x, y);
	}

}
