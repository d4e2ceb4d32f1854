/*
 * Holds the password state in static fields shared across the program. load reads the config
 * non-strictly, so a file without a name or servers still yields its password.
 */
package com.syrorio.shelp.util;

import com.syrorio.sgateway.SimpleGatewayConfig;

import java.io.File;

/**
 * The machine password that the gateway's serviceconfig.xml carries. REQUIRED is true only when
 * one is set; until then a session needs no login.
 */
public class PasswordStorage {

	public static boolean REQUIRED = false;
	public static String PASSWORD = null;

	/**
	 * Takes the machine password from the given serviceconfig.xml; no password there means none is
	 * required.
	 */
	public static void load(File serviceConfig) throws Exception {
		PASSWORD = new SimpleGatewayConfig(serviceConfig, false).getPassword();
		// An empty password element reads as null, so it also means no password is required.
		REQUIRED = PASSWORD != null;
	}
}
