/*
 * Derives both forms from MAJOR and MINOR, so changing one constant updates the text and the
 * number together.
 */
package com.syrorio.sdesktop.util;

/**
 * The remote desktop's version, as text for pages and encoded for the protocol.
 */
public class Version {

  private static final int MAJOR = 1;
  private static final int MINOR = 0;

  public static String get() {
    return MAJOR+"."+MINOR;
  }

  /**
   * major*1000+minor, sent with every file transfer and in the server's hello.
   */
  public static int getEncodedCurrentVersion() {
    // Example: 1.0 encodes to 1*1000+0 = 1000; a minor of 1000 or more would collide with the next
    // major.
    return MAJOR*1000+MINOR;
  }

}
