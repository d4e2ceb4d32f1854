/*
 * A thin wrapper over System.getenv, reading the environment of this process.
 */
package com.syrorio.shelp.util;

/**
 * Reads environment variables (such as ALLUSERSPROFILE on Windows).
 */
public class WEnv {
	
	/**
	 * Returns the variable's value, or null when it is not set.
	 */
	public static String getEnv(String name) {
		return System.getenv(name);
	}
	
}
