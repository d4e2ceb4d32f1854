/*
 * Keeps two public product flags that callers set. The native library folder is "lib" made
 * absolute against the process's current working directory.
 */
package com.syrorio;

import java.io.File;

/**
 * Which product this process runs as, and where its customer-side native libraries are.
 */
public class ClientManagement
{
	public static boolean SIMPLEGATEWAY = false;
	public static boolean SIMPLEHELP = false;

	public static boolean isSimpleHelp()
	{
		return SIMPLEHELP;
	}

	public static String getCustomerSideNativeLibsDir()
	{
		return new File("lib").getAbsolutePath();
	}
}
