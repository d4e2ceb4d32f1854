/*
 * Picks one native library name from the os.arch, os.name and os.version properties and loads it
 * with System.loadLibrary after passing its folder to LibPathHacker. extractLibrariesFromClassPath
 * first copies all eight platform files into a folder and then loads from that folder. Static
 * flags record whether a load was tried and whether it worked. The first call to loadFromFolder
 * decides the outcome, and every later call, including the one inside a later extraction, does
 * nothing.
 */
package com.syrorio.utils;

import java.io.File;
import java.net.URL;

/**
 * Loads the native library for a particular architecture (32 bit
 * versus 64 bit) and OS (Windows, Linux, Mac OS)
 */

public class NativeLibraryLoader {

    /**
     * Set only when a library name was found, just before the load attempt. It keeps the folder
     * even if that load fails and stays null otherwise.
     */
    static String libdir;
    
    /**
     * Set before any work, so a failed attempt is never retried in the same JVM.
     */
    static boolean load_attempted=false;
    static boolean load_success=false;

    /**
     * These are base names for System.loadLibrary, which adds the platform prefix and suffix. For
     * example, utils_lnative64 becomes libutils_lnative64.so on Linux.
     */
    public static final String LIB_WINDOWS_32="utils_wnative";
    public static final String LIB_WINDOWS_64="utils_wnative64";
    public static final String LIB_LION_MACOS_32="utils_m_lion_native";
    public static final String LIB_LION_MACOS_64="utils_m_lion_native64";
    public static final String LIB_LEOPARD_MACOS_32="utils_mnative";
    public static final String LIB_LEOPARD_MACOS_64="utils_mnative64";
    public static final String LIB_LINUX_32="utils_lnative";
    public static final String LIB_LINUX_64="utils_lnative64";

    /**
     * The on-disk names of all eight libraries. All of them are extracted whatever the current
     * platform.
     */
    private static final String[] NATIVE_LIBRARY_FILENAMES=new String[] {
        LIB_WINDOWS_32+".dll",
        LIB_WINDOWS_64+".dll",
        "lib"+LIB_LINUX_32+".so",
        "lib"+LIB_LINUX_64+".so",
        "lib"+LIB_LEOPARD_MACOS_32+".jnilib",
        "lib"+LIB_LEOPARD_MACOS_64+".jnilib",
        "lib"+LIB_LION_MACOS_32+".jnilib",
        "lib"+LIB_LION_MACOS_64+".jnilib"
    };

    // -----------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------

    /**
     * Get the directory of the lib folder
     */

    public static String getLibDir() {
        return libdir;
    }

    /**
     * Has the native library been loaded successfully?
     */
    
    public static boolean isNativeLibraryLoadedOK() {
        return load_success;
    }
    
    /**
     * Get the appropriate library name for the OS
     */
    
    private static String getAppropriateLibName() {
        // Any os.arch containing "64", such as "amd64" or "x86_64", counts as 64-bit. "x86" does
        // not.
        boolean x86_64=(System.getProperty("os.arch").toLowerCase().indexOf("64")!=-1);
        String osname=System.getProperty("os.name").toLowerCase();
        if (x86_64) {
            System.out.println("[NativeLibraryLoader] Detected 64-bit architecture");
        } else {
            System.out.println("[NativeLibraryLoader] Detected 32-bit architecture");
        }
        if (osname.indexOf("win") != -1) { // "win" was found, this is a windows OS
            System.out.println("[NativeLibraryLoader] Detected Windows OS");
            if (x86_64) return LIB_WINDOWS_64;
            return LIB_WINDOWS_32;
        } else if ((osname.indexOf("mac") != -1) || (osname.indexOf("darwin") != -1)) {
            // Only versions starting with 10.5 or 10.6 get the older Mac names. "10.15" does not
            // start with "10.5", so it gets the newer names.
            if (System.getProperty("os.version").startsWith("10.5") || System.getProperty("os.version").startsWith("10.6")) {
                System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.6 or before");
                if (x86_64) return LIB_LEOPARD_MACOS_64;
                return LIB_LEOPARD_MACOS_32;                
            } else {
                System.out.println("[NativeLibraryLoader] Detected Mac OS - 10.7 or later");
                if (x86_64) return LIB_LION_MACOS_64;
                return LIB_LION_MACOS_32;                
            }
        } else if (osname.indexOf("lin") != -1) {
            System.out.println("[NativeLibraryLoader] Detected Linux OS");
            if (x86_64) return LIB_LINUX_64;
            return LIB_LINUX_32;
        } else {
            System.out.println("[NativeLibraryLoader] Unknown OS");
        }
        // A null name makes loadFromFolder skip loading and leave load_success false.
        return null;
    }

    /**
     * Extracts all native library files from the class path (falling back
     * to the lib/ directory) into the target directory, then loads the
     * appropriate one from there.
     */

    public static void extractLibrariesFromClassPath(Class sourceClass,File targetDir) {
        System.out.println("[NativeLibraryLoader] Extracting native libraries...");

        // Each file is copied on its own. A failure is logged and the loop moves on to the next
        // name. getFileFromURL creates parent folders and overwrites the target.
        for (int i=0;i<NATIVE_LIBRARY_FILENAMES.length;i++) {
            try {
                File targetFile=new File(targetDir,NATIVE_LIBRARY_FILENAMES[i]);
                // The leading slash resolves the name from the class-path root rather than from
                // sourceClass's package.
                URL fileurl=sourceClass.getResource("/"+NATIVE_LIBRARY_FILENAMES[i]);
                if (fileurl==null) {
                    // The fallback is relative to the working directory. If that file is absent,
                    // opening the stream throws and the catch below logs it.
                    fileurl=new File("lib/"+NATIVE_LIBRARY_FILENAMES[i]).toURI().toURL();
                }
                FileCopyUtil.getFileFromURL(fileurl,targetFile);
                System.out.println("[NativeLibraryLoader] "+NATIVE_LIBRARY_FILENAMES[i]+" Ok.");
            } catch (Throwable e) {
                // Some throwables have a null message, so their toString is printed instead.
                if (e.getMessage()==null) {
                    System.out.println("[NativeLibraryLoader] "+NATIVE_LIBRARY_FILENAMES[i]+" Failed: ("+e+")");
                } else {
                    System.out.println("[NativeLibraryLoader] "+NATIVE_LIBRARY_FILENAMES[i]+" Failed: ("+e.getMessage()+")");
                }
            }
        }
        // The load runs even if some copies failed. It does nothing if a load was already
        // attempted.
        loadFromFolder(targetDir.getAbsolutePath());
    }

    /**
     * Loads from the given directory, doing all checks of the
     * OS and architecture type (32/64-bit)
     *
     * Does it just once // will not repeat on successive calls
     */

    public static void loadFromFolder(String dir) {
        if (!load_attempted) {
            load_attempted=true;
            System.out.println("[NativeLibraryLoader] Attempting load...");
            String lib=getAppropriateLibName();
            if (lib!=null) {
                System.out.println("[NativeLibraryLoader] Trying to load native library "+lib);
                try {
                    libdir=dir;
                    // Any Throwable from here on, such as an UnsatisfiedLinkError, is caught below
                    // and leaves load_success false.
                    LibPathHacker.addDir(dir);
                    System.loadLibrary(lib);
                    System.out.println("[NativeLibraryLoader] Basic load worked OK");
                    load_success=true;
                } catch (Throwable t) {
                    System.out.println("[NativeLibraryLoader] Warning - unable to load native library ("+t.getMessage()+")");
                    load_success=false;
                }
            } else {
                System.out.println("[NativeLibraryLoader] Native library not available for this platform and OS");
            }
        }
    }

    /**
     * Uses the relative "lib" folder, so the result depends on the working directory.
     */
    public static void main(String[] args) throws Throwable {
        loadFromFolder("lib");
        if (!isNativeLibraryLoadedOK()) {
            System.out.println("Native library is NOT loaded OK");
        } else {
            System.out.println("Native library IS loaded OK");
        }
    }
    
    
}
