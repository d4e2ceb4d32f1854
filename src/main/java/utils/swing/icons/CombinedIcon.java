/*
 * Draws several icons at their own offsets as one icon whose bounds enclose them all; sizing and
 * painting both shift the offsets so the smallest one becomes the origin.
 */
package utils.swing.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class CombinedIcon implements Icon{
	Icon[] icons;
	int[] xs,ys;
	
	public CombinedIcon(Icon[] icons, int[] xoffs, int[] yoffs){
		this.icons = icons;
		this.xs = xoffs;
		this.ys = yoffs;
	}

	/**
	 * For example, y offsets 0 and 5 with heights 10 and 10 give ymax 15 and ymin 0, so the height
	 * is 15.
	 */
	public int getIconHeight() {
		int ymin = Integer.MAX_VALUE, ymax = Integer.MIN_VALUE;
		for(int i=0; i<icons.length; i++){
			ymin = Math.min(ymin, ys[i]);
			ymax = Math.max(ymax, ys[i]+icons[i].getIconHeight());
		}
		return ymax-ymin;
	}

	public int getIconWidth() {
		int xmin = Integer.MAX_VALUE, xmax = Integer.MIN_VALUE;
		for(int i=0; i<icons.length; i++){
			xmin = Math.min(xmin, xs[i]);
			xmax = Math.max(xmax, xs[i]+icons[i].getIconWidth());
		}
		return xmax-xmin;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int ymin = Integer.MAX_VALUE;
		for(int i=0; i<icons.length; i++) ymin = Math.min(ymin, ys[i]);
		int xmin = Integer.MAX_VALUE;
		for(int i=0; i<icons.length; i++) xmin = Math.min(xmin, xs[i]);
		// Subtracting the minimum offsets puts the leftmost and topmost icon at x,y, even when
		// offsets are negative.
		for(int i=0; i<icons.length; i++){
			icons[i].paintIcon(c, g, x-xmin+xs[i], y-ymin+ys[i]);
		}
	}
}
