/*
 * A plain holder whose single public field is read and written directly.
 */
package com.syrorio.shelp.proxy;

/**
 * General information about a connected customer. The name holds the customer string that
 * CustomerInfo parses.
 */
public class GeneralInfo {
	
	public String name;
	
}
