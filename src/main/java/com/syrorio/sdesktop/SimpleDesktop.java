/*
 * Loads the default translation once, when the class loads: the resource bytes first, then a
 * PropertyResourceBundle parsed from them. A failure at either step raises
 * ExceptionInInitializerError, so the class cannot be used without the resource.
 */
package com.syrorio.sdesktop;

import com.syrorio.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class SimpleDesktop
{
	/**
	 * The default translation file as shipped (KEY=text lines, UTF-8).
	 */
	public static final byte[] DEFLANG_SRC = readDefaultTranslation();
	
	/**
	 * The strings of the default translation, by key.
	 */
	public static final ResourceBundle DEFLANG;
	
	static {
		// Runs after DEFLANG_SRC is set, because static initialisers run in text order; moving
		// this above that field would parse null.
		try {DEFLANG = new PropertyResourceBundle(new ByteArrayInputStream(DEFLANG_SRC));}
		catch (IOException e) {throw new ExceptionInInitializerError(e);}
	}
	
	private static byte[] readDefaultTranslation()
	{
		// The name is relative to this class's package, and try-with-resources closes the stream.
		try (InputStream in = SimpleDesktop.class.getResourceAsStream("default_translation.txt")) {
			return StreamUtils.readAll(in);
		} catch (Exception e) {throw new ExceptionInInitializerError(e);}
	}
}
