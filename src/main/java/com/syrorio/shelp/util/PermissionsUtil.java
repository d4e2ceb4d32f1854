/*
 * Uses ownerOnly false so each change applies to all users, not just the owner.
 */
package com.syrorio.shelp.util;

import java.io.File;

/**
 * File permission helpers.
 */
public class PermissionsUtil {
	
	/**
	 * Lets every user read the file, and open it if it is a directory.
	 */
	public static void setReadableForAll(String path) {
		File file = new File(path);
		file.setReadable(true, false);
		if(file.isDirectory())
			file.setExecutable(true, false);
	}
	
}
