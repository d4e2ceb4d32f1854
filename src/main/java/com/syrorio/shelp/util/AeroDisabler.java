/*
 * Turns off Windows desktop composition. It copies a bundled helper executable into the temp
 * directory, registers a DISABLEDWM compatibility layer for the copy's path in the current user's
 * registry hive, and launches that copy with --aeroswitch. The launched process and its output
 * printer are kept in static fields shared by DisableThread and enableAero, which later destroys
 * that process.
 */
package com.syrorio.shelp.util;

import com.syrorio.ClientManagement;
import com.syrorio.utils.FileUtils;
import com.syrorio.utils.ProcessPrinter;

import java.io.File;
import java.io.FileOutputStream;

public class AeroDisabler {

	static Process elevateProcess;
	static ProcessPrinter processPrinter;
	
	public static void enableAero() {
		System.out.println("[AeroDisabler] asked to enable Aero");
		
		// Destroys the helper only while the printer attached to its launch still reports alive,
		// so a call before any launch does nothing.
		if(processPrinter != null && processPrinter.isAlive()) {
			try {
				elevateProcess.destroy();
			}
			catch(Exception e) {
				System.out.println("[AeroDisabler] unable to re-enable Aero");
			}
		}
	}
	
	public static void disableAero() {
		System.out.println("[AeroDisabler] asked to disable Aero");
		new DisableThread().start();
	}
	
	/**
	 * Calls run() instead of start(), so the caller's own thread does the copy, the registry
	 * write, the 1.2 s pause and the launch before this returns.
	 */
	public static void disableAeroAndWait() {
		System.out.println("[AeroDisabler] asked to disable Aero and wait");
		new DisableThread().run();
	}
	
	public static class DisableThread extends Thread {
		public void run() {
			// Returns early while a previous launch's printer is alive, so at most one helper is
			// started at a time.
			if(processPrinter != null && processPrinter.isAlive()) {
				return;
			}
			
			File elevateFile;
			
			if(ClientManagement.isSimpleHelp()) {
				String nativeLibsDir = ClientManagement.getCustomerSideNativeLibsDir();
				elevateFile = new File(nativeLibsDir + File.separator + "elevatesh.exe");
			}
			else {
				elevateFile = new File("lib" + File.separator + "elevatesh.exe");
			}
			
			System.out.println("[AeroDisabler] path is " + elevateFile);
			
			File tmpdir = new File(System.getProperty("java.io.tmpdir"));
			System.out.println("[AeroDisabler] tmpdir is " + tmpdir);
			File target = new File(tmpdir, "ShAeroDisabler.exe");
			
			String targetPath = target.getAbsolutePath();
			System.out.println("[AeroDisabler] target is " + targetPath);
			
			// Read and write failures are only logged and the method carries on, so the registry
			// entry and the launch then use whatever file already sits at the target path.
			try {
				// read elevateFile
				byte data[] = FileUtils.readFileBinary(elevateFile.getAbsolutePath());
				
				try (FileOutputStream fout = new FileOutputStream(target)) {
					// write to target
					fout.write(data);
				}
				catch(Exception e) {
					System.out.println("[AeroDisabler] unable to write to exe file");
				}
			}
			catch(Exception e) {
				System.out.println("[AeroDisabler] unable to read exe file");
			}
			
			// try to get canonical path
			try {
				// The same path string becomes both the registry value name and the launched
				// command, so the compatibility entry names exactly the file that is run.
				targetPath = target.getAbsoluteFile().getCanonicalPath();
			}
			catch(Exception e) {
				System.out.println("[AeroDisabler] couldn't get canonical target path");
			}
			
			String regCommand = "reg add \"HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\AppCompatFlags\\Layers\" /v \"" + targetPath + "\" /d DISABLEDWM /t REG_SZ /f";
			
			System.out.println("[AeroDisabler] running " + regCommand);
			
			// set compatibility mode
			Process regProcess;
			
			try {
				regProcess = Runtime.getRuntime().exec(regCommand);
				new ProcessPrinter(regProcess, System.out, System.out);
			}
			catch(Exception e) {
				System.out.println("[AeroDisabler] unable to run reg add");
			}
			// The reg process is not waited on; this pause gives it time to write the entry before
			// the helper starts.
			try { Thread.sleep(1200); } catch(Exception e) { }
			
			System.out.println("[AeroDisabler] running target " + targetPath);
			
			try {
				elevateProcess = Runtime.getRuntime().exec(new String[] { targetPath, "--aeroswitch" });
				processPrinter = new ProcessPrinter(elevateProcess, System.out, System.out);
			}
			catch(Exception e) {
				System.out.println("[AeroDisabler] unable to run disabler exe");
			}
		}
	}
	
}
