/*
 * Public static flags that other code reads to choose extra output. They are not final, so any
 * caller may switch one on while the program runs.
 */
package com.syrorio;

/**
 * Debug output switches read across the code; all off.
 */
public class CentralDebugging
{
	public static boolean LIGHTWEIGHT_FILE_TRANSFER = false;
	public static boolean MOBILE_PRINT_INPUT = false;
	public static boolean MSG_VERBOSE = false;
	public static boolean PRINT_STACK_ON_CONNECTION_FAIL = false;
	public static boolean PX_VERBOSE_SCREEN_PNGS = false;
}
