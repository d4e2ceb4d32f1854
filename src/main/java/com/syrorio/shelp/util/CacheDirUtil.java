/*
 * Finds directories the process can write to. testDir probes a path by writing a one-byte file and
 * remembers paths that passed, and getWriteableDir walks an ordered list of candidate locations
 * through it. getAllAccessibleTempDir picks and caches a shared temp root, in which
 * createUniqueAccessibleTempDir makes fresh subdirectories. On Windows whose os.version starts
 * with 1 or 6 to 9, all-users profile locations are used.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.FileCopyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class CacheDirUtil {

	/**
	 * Cache of paths that passed testDir; failures are not recorded, so a failing path is probed
	 * again on every call.
	 */
	static ArrayList LIST_OF_WRITABLE_DIRS = new ArrayList();
	
	private static String ALL_ACCESSIBLE_TEMP_DIR = null;
	
	private static Random random = new Random();
	
	public static boolean testDir(String dir) {
		if(LIST_OF_WRITABLE_DIRS.contains(dir))
			return true;
		
		System.out.println("[CacheDirUtil] Testing directory " + dir + " for write access and for unacceptable characters (missed cache)");
		
		// test for # in name because it will screw up classpath
		if(dir.indexOf('#') != -1 || dir.indexOf('!') != -1) {
			System.out.println("Error: " + dir + " contains a hash character '#' or '!' which causes problems in JVM classpath.");
			return false;
		}
		
		new File(dir).mkdirs();
		
		try {
			File f = new File(dir + File.separator + "testfile");
			try (FileOutputStream fout = new FileOutputStream(f)) {
				fout.write(0);
				fout.flush();
			}
			if(!f.exists()) {
				System.out.println("[CacheDirUtil] Directory " + dir + " is NOT writable (no file created)");
				return false;
			}
			
			if(f.length() != 1) {
				System.out.println("[CacheDirUtil] Directory " + dir + " is NOT writable (file not expected length)");
				return false;
			}

			System.out.println("[CacheDirUtil] Directory " + dir + " is writable");
			LIST_OF_WRITABLE_DIRS.add(dir);
			return true;
		}
		catch(Throwable e) {
			System.out.println("[CacheDirUtil] Directory " + dir + " is NOT writable (error " + e + ")");
			return false;
		}
	}
	
	public static String getCacheDir() {
		return getWriteableDir(".shcache");
	}
	
	private static String getWriteableDir(String dirName) {
		String dir;
		
		// check for vista or later windows
		String os = System.getProperty("os.name").toLowerCase();
		// Matches os.version starting with 6 to 9, or with 1 as "10.0" of Windows 10 and 11 does.
		if(os.indexOf("vista") != -1 || os.indexOf("longhorn") != -1 || (os.indexOf("win") != -1 && (System.getProperty("os.version").trim().startsWith("6") || System.getProperty("os.version").trim().startsWith("7")|| System.getProperty("os.version").trim().startsWith("8")|| System.getProperty("os.version").trim().startsWith("9")|| System.getProperty("os.version").trim().startsWith("1")))) {
			// check temp dir first
			dir = getUserSubDir("java.io.tmpdir", dirName);
			if(testDir(dir))
				return dir;
			
			// This fallback is returned without going through testDir, and each mkdir creates only
			// one level, so the profile directory must already exist for the subfolders to appear.
			String result = WEnv.getEnv("ALLUSERSPROFILE");
			if(result != null) {
				File f1 = new File(result, "SimpleHelp");
				File f2 = new File(f1, dirName);
				if(!f1.exists())
					f1.mkdir();
				if(!f2.exists())
					f2.mkdir();
				return f2.getAbsolutePath();
			}
		}
		
		// Reached on other systems, or on matched Windows when the temp probe failed and
		// ALLUSERSPROFILE is unset; candidates are tried as home, working directory, temp, then
		// '.'.
		dir = getUserSubDir("user.home", dirName);
		if(testDir(dir))
			return dir;
		
		dir = getUserSubDir("user.dir", dirName);
		if(testDir(dir))
			return dir;
		
		dir = getUserSubDir("java.io.tmpdir", dirName);
		if(testDir(dir))
			return dir;
		
		dir = getUserSubDir(".", dirName);
		if(testDir(dir))
			return dir;
		
		// An Error rather than an exception, so catch(Exception) handlers do not catch it.
		throw new Error("Failed to get writable directory for " + dirName);
	}
	
	/**
	 * Strips one trailing slash or backslash and a trailing desktop folder before appending
	 * subdir, e.g. C:\Users\a\Desktop\ becomes C:\Users\a, giving C:\Users\a\.shcache for .shcache
	 * on Windows.
	 */
	public static String getUserSubDir(String sysprop, String subdir) {
		String userdir = System.getProperty(sysprop);
		if(userdir.endsWith("/"))
			userdir = userdir.substring(0, userdir.length()-1);
		if(userdir.endsWith("\\"))
			userdir = userdir.substring(0, userdir.length()-1);
		if(userdir.replace('\\', '/').toLowerCase().endsWith("/desktop"))
			userdir = userdir.substring(0, userdir.length() - "/desktop".length());
		return userdir + File.separator + subdir;
	}
	
	public static File createUniqueAccessibleTempDir(String prefix) throws IOException {
		File directory = new File(getAllAccessibleTempDir(), prefix);
		// The bare prefix name is removed and reused when possible; random suffixes are tried only
		// if it still exists afterwards.
		if(directory.exists()) {
			FileCopyUtil.removeDirectory(directory);
		}
		
		int count = 0;
		
		boolean haveCreated = false;
		
		while(!haveCreated) {
			// A drawn name that already exists is deleted and then used if removal succeeds;
			// otherwise another name is drawn.
			while(directory.exists()) {
				directory = new File(getAllAccessibleTempDir(), prefix + "_" + Math.abs(random.nextInt()));
				count++;
				
				if(directory.exists()) {
					if(FileCopyUtil.removeDirectory(directory)) {
						break;
					}
				}
			}
			
			haveCreated = directory.mkdirs();
			
			// After more than 100 attempts without a directory made, the failure is thrown.
			if(count > 100) throw new IOException("Failed to create a temporary directory " + directory);
			
			// count grows both per drawn name and per mkdirs attempt, so a path that mkdirs keeps
			// refusing is retried as-is until the limit, not renamed.
			count++;
		}
		
		return directory;
	}
	
	public static String getAllAccessibleTempDir() {
		if(ALL_ACCESSIBLE_TEMP_DIR != null) return ALL_ACCESSIBLE_TEMP_DIR;
		
		// check for vista or later windows
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("vista") != -1 || os.indexOf("longhorn") != -1 || (os.indexOf("win") != -1 && (System.getProperty("os.version").trim().startsWith("6") || System.getProperty("os.version").trim().startsWith("7") || System.getProperty("os.version").trim().startsWith("8")|| System.getProperty("os.version").trim().startsWith("9")|| System.getProperty("os.version").trim().startsWith("1")))) {
			String result = WEnv.getEnv("ALLUSERSPROFILE");
			if(result == null) {
				ALL_ACCESSIBLE_TEMP_DIR = System.getProperty("java.io.tmpdir");
				
				return ALL_ACCESSIBLE_TEMP_DIR;
			}
			else {
				// Only this single folder is created, and it is made readable for all users before
				// being cached for later calls.
				File file = new File(result, "SimpleHelp");
				
				// create it if missing
				if(!file.exists())
					file.mkdir();
				
				// and make it readable for all
				PermissionsUtil.setReadableForAll(file.getAbsolutePath());
				
				ALL_ACCESSIBLE_TEMP_DIR = file.getAbsolutePath();
				
				return ALL_ACCESSIBLE_TEMP_DIR;
			}
		}
		else {
			ALL_ACCESSIBLE_TEMP_DIR = System.getProperty("java.io.tmpdir");
			
			return ALL_ACCESSIBLE_TEMP_DIR;
		}
	}
	
}
