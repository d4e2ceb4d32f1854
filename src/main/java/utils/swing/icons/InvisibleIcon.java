package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon override class to allow any icon to be turned on and off.<br>
 *   <br>
 * If created with just a width and height, this will generate a non-painting
 *   <code>Icon</code> instance, whereas creating it with another <code>Icon</code> as a parameter
 *   will cause this icon to draw the parameter icon if the visible boolean is true.
 */
public class InvisibleIcon implements Icon{
	Icon icon;
	int width,height;
	/**
	 * A wrapped icon starts hidden and paints nothing until setVisible(true) is called.
	 */
	boolean visible=false;
	
	/**
	 * This form has no icon to draw, so it never paints, whatever visible is set to.
	 */
	public InvisibleIcon(int width, int height){
		this.width = width;
		this.height = height;
	}

	public InvisibleIcon(Icon icon) {
		this.icon = icon;
	}

	/**
	 * The wrapped icon's size is reported even while hidden, so layout does not change when
	 * visibility is toggled.
	 */
	public int getIconHeight() {
		if(icon!=null) return icon.getIconHeight();
		else return height;
	}

	public int getIconWidth() {
		if(icon != null) return icon.getIconWidth();
		else return width;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if(visible && icon!=null) icon.paintIcon(c, g, x, y);
	}
	
	public void setVisible(boolean b){
		visible = b;
	}
	
	
}
