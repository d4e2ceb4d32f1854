/*
 * Holds one listing entry's name, size and folder flag as plain public fields.
 */
package com.syrorio.sdesktop.util;

/**
 * One entry of a remote folder listing.
 */
public class FileEntry {
	public String name;
	public long size;
	public boolean folder;

	public FileEntry(String name, long size, boolean folder) {
		this.name = name;
		this.size = size;
		this.folder = folder;
	}
}
