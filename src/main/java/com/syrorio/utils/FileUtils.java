/*
 * Reads a whole file into memory; try-with-resources closes the stream even when reading fails.
 */
package com.syrorio.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils
{
	public static byte[] readFileBinary(String path) throws IOException
	{
		try (InputStream in = new FileInputStream(path))
		{
			return StreamUtils.readAll(in);
		}
	}
}
