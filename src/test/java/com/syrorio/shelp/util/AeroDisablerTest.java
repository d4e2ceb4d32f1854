/*
 * Checks that, away from Windows, disabling and enabling Aero fail softly, each step reporting its
 * failure on System.out instead of throwing.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AeroDisablerTest
{
	@Test(timeout = 10000)
	public void withoutWindowsEachStepLogsItsFailure()
	{
		// Skipped on Windows, where the steps would really run.
		assumeFalse(System.getProperty("os.name").toLowerCase().contains("win"));
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so the messages can be matched, and restored in
		// finally even if a call throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			AeroDisabler.disableAeroAndWait();
			AeroDisabler.enableAero();
		}
		finally
		{
			System.setOut(old);
		}
		String log = out.toString();
		assertTrue(log, log.contains("unable to read exe file"));
		assertTrue(log, log.contains("unable to run reg add"));
		assertTrue(log, log.contains("unable to run disabler exe"));
		assertTrue(log, log.contains("asked to enable Aero"));
	}
}
