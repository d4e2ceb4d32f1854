package com.syrorio.utils;

/**
 * Native helper calls. The window only creates the one instance at start (after
 * NativeLibraryLoader has been asked to load the library); no native call is used yet.
 */

public class NativeUtils {

	private static NativeUtils instance;

	public static synchronized NativeUtils getInstance() {
		if (instance==null) {
			instance=new NativeUtils();
		}
		return instance;
	}

}
