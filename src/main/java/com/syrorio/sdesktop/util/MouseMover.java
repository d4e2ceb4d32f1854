/*
 * Keeps one shared instance and a map from path to an open RandomAccessFile. writeFilePart opens a
 * path on first use and truncates it, then seeks and writes. Later parts for that path reuse the
 * same handle until closeFile removes and closes it. readFile reads a whole file at once and does
 * not touch the map.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.utils.FileUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * The file helper for folders that Windows (Vista and later) protects: once made with
 * getInstance, the programs read and write their files through it rather than through java.io.
 * Written parts go to files kept open until closeFile; the first part written to a file starts
 * it afresh. Elsewhere it is not needed and the programs use java.io themselves.
 */
public class MouseMover
{
	static MouseMover instance;
	
	/**
	 * Open handles keyed by the exact path string; writeFilePart adds to it and closeFile removes
	 * from it.
	 */
	HashMap<String,RandomAccessFile> open = new HashMap<String,RandomAccessFile>();
	
	/**
	 * True on Windows from Vista on, where a service's folder is protected.
	 */
	public static boolean mouseMoverRequired()
	{
		String os = System.getProperty("os.name", "");
		// Example: "Windows 10" passes, "Windows XP" fails; a non-Windows name, or a missing
		// property read as "", also fails.
		return os.startsWith("Windows") && !os.equals("Windows XP") && !os.equals("Windows 2000");
	}
	
	/**
	 * Makes the helper when create is set and there is none yet. This helper works in this VM, so
	 * it needs nothing from the library folder or the jars, and always handles files.
	 */
	public static synchronized MouseMover getInstance(String libDir, String[] jarPaths, boolean create, boolean files)
	{
		// With create false and no earlier creation, this returns null.
		if (instance == null && create) {instance = new MouseMover();}
		return instance;
	}
	
	/**
	 * The helper made by getInstance, or null when there is none.
	 */
	public static MouseMover getStaticMouseMover()
	{
		return instance;
	}
	
	public synchronized void writeFilePart(String path, long offset, byte[] dat) throws IOException
	{
		RandomAccessFile f = open.get(path);
		if (f == null) {
			f = new RandomAccessFile(path, "rw");
			// Truncation happens only when the handle is first opened, so later parts may come at
			// any offset: a part at 100 and then one at 0 both stay in the file.
			f.setLength(0);
			open.put(path, f);
		}
		f.seek(offset);
		f.write(dat);
	}
	
	public synchronized void closeFile(String path) throws IOException
	{
		RandomAccessFile f = open.remove(path);
		if (f != null) {f.close();}
	}
	
	public byte[] readFile(String path) throws IOException
	{
		return FileUtils.readFileBinary(path);
	}
}
