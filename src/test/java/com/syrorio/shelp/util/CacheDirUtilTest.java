/*
 * Checks which folder CacheDirUtil.getCacheDir picks, by pointing the user.home, user.dir,
 * os.name, os.version and java.io.tmpdir system properties at temporary folders and restoring them
 * afterwards.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheDirUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 5000)
	public void givesTheFirstWritableFolderWithoutHash() throws Exception
	{
		String home = System.getProperty("user.home"), dir = System.getProperty("user.dir");
		File root = tmp.getRoot();
		try
		{
			// A home path holding '#' must be passed over, and is not even created.
			System.setProperty("user.home", new File(root, "home#1").getPath());
			// user.dir ends with a separator here, yet the expected result has no doubled one.
			System.setProperty("user.dir", new File(root, "work").getPath() + File.separator);
			String cache = CacheDirUtil.getCacheDir();
			assertEquals(new File(root, "work" + File.separator + ".shcache").getPath(), cache);
			// The chosen folder is proven writable by a test file of 1 byte, which is left there.
			assertTrue(new File(cache, "testfile").length() == 1);
			assertFalse(new File(root, "home#1").exists());
		}
		finally
		{
			System.setProperty("user.home", home);
			System.setProperty("user.dir", dir);
		}
		File plain = tmp.newFile("plain");
		// A path below a plain file cannot be a folder, so testDir refuses it.
		assertFalse(CacheDirUtil.testDir(new File(plain, "sub").getPath()));
	}

	@Test(timeout = 5000)
	public void windows10TriesTheTempFolderFirst() throws Exception
	{
		String[] keys = {"os.name", "os.version", "java.io.tmpdir", "user.home"};
		String[] old = new String[keys.length];
		String[] now = {"Windows 10", "10.0", tmp.newFolder("t").getPath(), tmp.newFolder("h").getPath()};
		// System.setProperty returns the prior value, which the finally block puts back.
		for (int i = 0; i < keys.length; i++)
			old[i] = System.setProperty(keys[i], now[i]);
		try
		{
			// On Windows 10, java.io.tmpdir is tried before user.home.
			assertEquals(now[2] + File.separator + ".shcache", CacheDirUtil.getCacheDir());
		}
		finally
		{
			for (int i = 0; i < keys.length; i++)
				System.setProperty(keys[i], old[i]);
		}
	}
}
