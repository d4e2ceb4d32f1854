/*
 * Checks a version string with one regular expression: null fails, and so does any leading,
 * trailing or doubled dot, since each dot must sit between digits.
 */
package com.syrorio;

public class VersionUtil
{
	/**
	 * True for a version as a server reports it: numbers separated by dots, such as "3.12" or a
	 * build date "20231215". Anything else, a web page for one, is not a version.
	 */
	public static boolean isVersionValid(String version)
	{
		return version != null && version.matches("[0-9]+(\\.[0-9]+)*");
	}
}
