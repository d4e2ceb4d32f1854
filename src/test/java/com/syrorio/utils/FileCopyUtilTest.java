/*
 * Checks FileCopyUtil's copy forms, copying from a URL, the error for a missing source, and
 * removeDirectory on a file, a folder tree and a folder already gone.
 */
package com.syrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopyUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 5000)
	public void copiesFilesAndRemovesAFolderTree() throws Exception
	{
		File src = tmp.newFolder("src");
		File a = new File(src, "a.txt");
		Files.writeString(a.toPath(), "hello");
		File dest = new File(tmp.getRoot(), "out/deep");

		File b = new File(tmp.getRoot(), "b.txt");
		// The old target is longer than the copy, so the check shows the target is truncated, not
		// overwritten in place.
		Files.writeString(b.toPath(), "a much longer old text");
		FileCopyUtil.copyFile(a, b);
		assertEquals("hello", Files.readString(b.toPath()));

		// dest and dest/u do not exist yet; the copies must create the missing parent folders.
		FileCopyUtil.copyFile("a.txt", src.getPath(), dest.getPath());
		// Copies under a new name, a.txt to c.txt.
		FileCopyUtil.copyFile("a.txt", "c.txt", src, dest);
		FileCopyUtil.getFileFromURL(a.toURI().toURL(), new File(dest, "u/d.txt"));
		assertEquals("hello", Files.readString(new File(dest, "a.txt").toPath()));
		assertEquals("hello", Files.readString(new File(dest, "c.txt").toPath()));
		assertEquals("hello", Files.readString(new File(dest, "u/d.txt").toPath()));
		try
		{
			FileCopyUtil.copyFile("missing.txt", src, dest);
			// Reached only if no IOException came; the message must name the missing file.
			assertTrue(false);
		}
		catch (java.io.IOException expected)
		{
			assertTrue(expected.getMessage().contains("missing.txt"));
		}

		File out = new File(tmp.getRoot(), "out");
		// A plain file is not removed as a directory.
		assertFalse(FileCopyUtil.removeDirectory(b));
		assertTrue(FileCopyUtil.removeDirectory(out));
		assertFalse(out.exists());
		// Removing a folder that is already gone still reports true.
		assertTrue(FileCopyUtil.removeDirectory(out));
	}
}
