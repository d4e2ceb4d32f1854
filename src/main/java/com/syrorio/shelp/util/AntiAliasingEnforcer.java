/*
 * Pushes Swing toward anti-aliased text by trying several JRE-specific switches in turn: the
 * swing.aatext property, static flags in the older SwingUtilities2, the toolkit's desktop hints,
 * the AATextInfo default of sun.swing.SwingUtilities2, and the rendering-hint default. Each step
 * has its own catch of Throwable, so a class, field or access check missing on the running JRE
 * only skips that step.
 */
package com.syrorio.shelp.util;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.UIManager;

public class AntiAliasingEnforcer {

	public static void tryToSetAllFontsAntialiased() {
		try{
			System.setProperty("swing.aatext", "true");
		}
		catch(Throwable t) { }

		// try to force text anti-aliasing on via the SwingUtilities2 flags
		try {
			// This class exists only on older JREs; elsewhere forName throws and the whole block
			// is skipped.
			Class swingUtils = Class.forName( "com.sun.java.swing.SwingUtilities2" );
			Field aaTextField = swingUtils.getDeclaredField( "AA_TEXT" );
			aaTextField.setAccessible( true );
			// The fields are static, so null is passed as the target object.
			aaTextField.setBoolean( null, true );
			
			Field aaTextDefinedField = swingUtils.getDeclaredField( "AA_TEXT_DEFINED" );
			aaTextDefinedField.setAccessible( true );
			aaTextDefinedField.setBoolean( null, true );
		}
		catch(Throwable t) { }
		
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Map desktopHints = (Map) toolkit.getDesktopProperty("awt.font.desktophints");

		// desktophints may be null
		if ( desktopHints != null )
		{
			desktopHints.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			desktopHints.put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		}
		
		try{
			Class swingUtils = Class.forName( "sun.swing.SwingUtilities2" );
			Method getAATextInfo = null;
			Object aaTextInfo = null;
			Object propertyKey = null;
			
			Method isLocalDisplayMethod = swingUtils.getDeclaredMethod( "isLocalDisplay" );
			Boolean isLocalDisplay =  (Boolean)(isLocalDisplayMethod.invoke(null));
			
			Class aaTextInfoClass = Class.forName( "sun.swing.SwingUtilities2$AATextInfo" );
			getAATextInfo = aaTextInfoClass.getDeclaredMethod( "getAATextInfo", new Class[] { boolean.class } );
			aaTextInfo = getAATextInfo.invoke( null, new Object[] { isLocalDisplay } );
			
			
			Field propertyKeyField = swingUtils.getDeclaredField( "AA_TEXT_PROPERTY_KEY" );
			propertyKeyField.setAccessible( true );
			propertyKey = propertyKeyField.get( null );
								
			// Stored under Swing's own private key so components find it in the UI defaults as if
			// Swing had put it there.
			UIManager.getDefaults().put( propertyKey, aaTextInfo );
			
		}
		catch(Throwable t) { }

		// On Java 9 and later Swing's property key is the rendering hint itself.
		try{
			UIManager.getDefaults().put( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		}
		catch(Throwable t) { }
	}
	
}
