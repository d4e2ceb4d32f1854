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
			System.setProperty("user.home", new File(root, "home#1").getPath());
			System.setProperty("user.dir", new File(root, "work").getPath() + File.separator);
			String cache = CacheDirUtil.getCacheDir();
			assertEquals(new File(root, "work" + File.separator + ".shcache").getPath(), cache);
			assertTrue(new File(cache, "testfile").length() == 1);
			assertFalse(new File(root, "home#1").exists());
		}
		finally
		{
			System.setProperty("user.home", home);
			System.setProperty("user.dir", dir);
		}
		File plain = tmp.newFile("plain");
		assertFalse(CacheDirUtil.testDir(new File(plain, "sub").getPath()));
	}
}
