/*
 * Paints CombinedIcon, ChoiceIcon and InvisibleIcon into 40x40 images at (2, 2) and checks their
 * reported sizes and the colour of chosen pixels.
 */
package utils.swing.icons;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.Test;

public class CombinedIconTest
{
	static Icon square(Color c, int size)
	{
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, size, size);
		return new ImageIcon(img);
	}

	static BufferedImage paint(Icon icon)
	{
		// A TYPE_INT_RGB image starts all black, so black means nothing was painted at that pixel.
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		icon.paintIcon(null, img.getGraphics(), 2, 2);
		return img;
	}

	@Test(timeout = 5000)
	public void iconsPaintWhereAndWhatTheyShould()
	{
		Icon red = square(Color.RED, 8), blue = square(Color.BLUE, 4);
		CombinedIcon combined = new CombinedIcon(new Icon[] {red, blue}, new int[] {5, 15}, new int[] {5, 10});
		// The size is the box around all parts. Width is 15 + 4 - 5 = 14 and height is 10 + 4 - 5
		// = 9.
		assertEquals(14, combined.getIconWidth());
		assertEquals(9, combined.getIconHeight());
		BufferedImage img = paint(combined);
		// The smallest offset (5, 5) lands on the paint origin, so the red square covers 2..9.
		// Blue's offset (15, 10) lands on (2 + 10, 2 + 5) = (12, 7).
		assertEquals(Color.RED.getRGB(), img.getRGB(2, 2));
		assertEquals(Color.BLUE.getRGB(), img.getRGB(12, 7));
		assertEquals(Color.BLACK.getRGB(), img.getRGB(12, 2));

		ChoiceIcon choice = new ChoiceIcon(new Icon[] {red, blue});
		choice.setShownIcon(1);
		// Only the shown icon counts, so the width is the blue square's 4.
		assertEquals(4, choice.getIconWidth());
		assertEquals(Color.BLUE.getRGB(), paint(choice).getRGB(2, 2));

		InvisibleIcon hidden = new InvisibleIcon(red);
		assertEquals(Color.BLACK.getRGB(), paint(hidden).getRGB(2, 2));
		hidden.setVisible(true);
		assertEquals(Color.RED.getRGB(), paint(hidden).getRGB(2, 2));
	}
}
