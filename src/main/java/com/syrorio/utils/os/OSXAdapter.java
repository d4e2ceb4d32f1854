package com.syrorio.utils.os;

import java.awt.Image;
import java.awt.Taskbar;

public class OSXAdapter
{
	/**
	 * Shows the image as the application's dock icon where the desktop has one (Mac OS X).
	 */
	public static void setDockIcon(Image image)
	{
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
			Taskbar.getTaskbar().setIconImage(image);
		}
	}
}
