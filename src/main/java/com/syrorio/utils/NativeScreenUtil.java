package com.syrorio.utils;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Grabs areas of the screen. The native library is not available, so java.awt.Robot
 * does the grab.
 */

public class NativeScreenUtil {

	private static NativeScreenUtil instance;

	Robot robot;
	BufferedImage grab;

	private NativeScreenUtil() throws Exception {
		robot=new Robot();
	}

	public static synchronized NativeScreenUtil getInstance() throws Exception {
		if (instance==null) {
			instance=new NativeScreenUtil();
		}
		return instance;
	}

	private Rectangle allScreens() {
		Rectangle all=new Rectangle();
		GraphicsDevice[] devices=GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (int i=0;i<devices.length;i++) {
			all=all.union(devices[i].getDefaultConfiguration().getBounds());
		}
		return all;
	}

	public int nativeAllScreensWidth() {
		return allScreens().width;
	}

	public int nativeAllScreensHeight() {
		return allScreens().height;
	}

	/**
	 * Grabs the given area of the screen, in screen coordinates.
	 */
	public synchronized void updateGrabArea(int x,int y,int w,int h) {
		grab=robot.createScreenCapture(new Rectangle(x,y,w,h));
	}

	/**
	 * Copies the given part of the last grabbed area, in coordinates within that area.
	 */
	public synchronized NonNativeLogicalArray fetchArray(int x,int y,int w,int h) {
		int[] data=grab.getRGB(x,y,w,h,null,0,w);
		for (int i=0;i<data.length;i++) {
			data[i]&=0xFFFFFF;
		}
		return new NonNativeLogicalArray(data,w,h);
	}

}
