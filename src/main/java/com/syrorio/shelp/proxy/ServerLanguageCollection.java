/*
 * Looks keys up through ResourceBundle with its usual locale fallback, so a language without its
 * own file uses the default file.
 */
package com.syrorio.shelp.proxy;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the web pages, by language (com/syrorio/shelp/proxy/ServerLanguage*.properties;
 * the file without a suffix is the default). A key with no text is shown as itself.
 */
public class ServerLanguageCollection {

	public static String getString(String language, String key) {
		// Example: null gives Locale.ROOT; "de-CH" tries the de-CH texts, then de, then the
		// default file.
		Locale locale = language == null ? Locale.ROOT : Locale.forLanguageTag(language);
		try {
			return ResourceBundle.getBundle("com.syrorio.shelp.proxy.ServerLanguage", locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
