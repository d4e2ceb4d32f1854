/*
 * Reaches a JDK internal static field through sun.misc.Unsafe and replaces its array with a copy
 * that also holds the folder. The system property is updated as well so it shows the change. A
 * folder already present returns with nothing changed. If the running JDK lacks the internal
 * class, Class.forName throws.
 */
package com.syrorio.utils;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Adds a folder to the native library search path at run time, so that
 * System.loadLibrary finds the libraries in it.
 */

public class LibPathHacker {

	public static void addDir(String dir) throws Exception {
		// Comparing absolute paths makes "lib" and its full path count as the same folder.
		String path=new File(dir).getAbsolutePath();

		// The JVM reads java.library.path once at start into this array; it is replaced
		// by one that also holds the new folder.
		Field field=Class.forName("jdk.internal.loader.NativeLibraries$LibraryPaths").getDeclaredField("USER_PATHS");
		Field unsafeField=Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe=(sun.misc.Unsafe)unsafeField.get(null);
		Object base=unsafe.staticFieldBase(field);
		long offset=unsafe.staticFieldOffset(field);

		String[] paths=(String[])unsafe.getObject(base,offset);
		for (int i=0;i<paths.length;i++) {
			if (path.equals(paths[i])) return;
		}
		String[] newPaths=new String[paths.length+1];
		System.arraycopy(paths,0,newPaths,0,paths.length);
		newPaths[paths.length]=path;
		unsafe.putObject(base,offset,newPaths);
		System.setProperty("java.library.path",System.getProperty("java.library.path")+File.pathSeparator+path);
	}

}
