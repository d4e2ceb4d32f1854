/*
 * Prints the trace, including any causes, into an in-memory writer and returns the text.
 */
package com.syrorio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Debugger
{
	/**
	 * The throwable's stack trace as text.
	 */
	public static String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
