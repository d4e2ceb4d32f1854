package com.syrorio.utils;

/**
 * A block of screen pixels (0xRRGGBB values), row by row, held in the Java heap.
 */

public class NonNativeLogicalArray {

	int[] data;
	int width;
	int height;

	public NonNativeLogicalArray(int[] data,int width,int height) {
		this.data=data;
		this.width=width;
		this.height=height;
	}

	public int getXY(int x,int y) {
		return data[y*width+x];
	}

}
