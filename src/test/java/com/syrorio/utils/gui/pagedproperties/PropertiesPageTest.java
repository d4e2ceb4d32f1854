/*
 * Checks that a PropertiesPage whose content turns invalid swaps its button's icon for an error
 * version, puts the plain icon back once valid, and tells its listener each validity in turn.
 * NamePage is a minimal page that is valid while its field has text.
 */
package com.syrorio.utils.gui.pagedproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.Test;

public class PropertiesPageTest
{
	static class NamePage extends PropertiesPage
	{
		JTextField field = new JTextField();

		NamePage(PageListener l)
		{
			super(l);
		}

		public void save(Object o) {}
		public void load(Object o) {}

		public boolean checkValid()
		{
			return field.getText().length() > 0;
		}

		void edit(String s)
		{
			field.setText(s);
			// contentChanged receives the new validity, which reaches the listener and the icon.
			contentChanged(checkValid());
		}
	}

	@Test(timeout = 5000)
	public void showsTheErrorIconWhileInvalid()
	{
		List<Boolean> told = new ArrayList<>();
		NamePage page = new NamePage(told::add);
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Icon plain = new ImageIcon(img);
		JButton button = new JButton(plain);
		page.setIcon(button, plain);

		page.edit("");
		Icon error = button.getIcon();
		assertNotEquals(plain, error);
		BufferedImage shown = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		error.paintIcon(null, shown.getGraphics(), 0, 0);
		// The plain image is fully transparent, so a non-zero pixel at (12, 12) shows the error
		// mark is drawn there.
		assertNotEquals(0, shown.getRGB(12, 12));

		page.edit("x");
		assertSame(plain, button.getIcon());
		// One call per edit: false for the empty text, true for x.
		assertEquals(List.of(false, true), told);
	}
}
