/*
 * Starts small programs in separate VMs through run, which reuses this VM's java and class path,
 * merges their output and returns it once they end. One test shows a red window and checks the
 * grabbed screen image; one checks the library loader before and after a gcc-built library is
 * placed in lib; one uses this class's main as the caller of FileOpener.open, with a shell script
 * named open first on PATH recording what it was given.
 */
package com.syrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the small programs in their own VMs, as their users start them. */
public class NativeProgramsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String run(File dir, String path, String... cmd) throws Exception
	{
		String[] all = new String[cmd.length + 3];
		all[0] = System.getProperty("java.home") + "/bin/java";
		all[1] = "-cp";
		all[2] = System.getProperty("java.class.path");
		System.arraycopy(cmd, 0, all, 3, cmd.length);
		ProcessBuilder pb = new ProcessBuilder(all).directory(dir).redirectErrorStream(true);
		if (path != null)
			pb.environment().put("PATH", path + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is read to its end before waitFor, so a full pipe cannot stall the child.
		p.getInputStream().transferTo(out);
		p.waitFor();
		return out.toString();
	}

	@Test(timeout = 30000)
	public void grabWritesWhatIsOnTheDisplay() throws Exception
	{
		// Needs a real display to grab.
		assumeFalse(GraphicsEnvironment.isHeadless());
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame.setUndecorated(true);
			frame.getContentPane().setBackground(Color.RED);
			frame.setBounds(0, 0, 200, 150);
			frame.setVisible(true);
		});
		try
		{
			File dir = tmp.newFolder();
			// The program writes DUMP.jpg into its working folder.
			run(dir, null, "com.syrorio.utils.NativeGrabTest");
			BufferedImage dump = ImageIO.read(new File(dir, "DUMP.jpg"));
			// Point (100, 75) is the middle of the 200 by 150 red frame at the screen's top left;
			// loose bounds allow for JPEG loss.
			Color c = new Color(dump.getRGB(100, 75));
			assertTrue(c.toString(), c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60);
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test(timeout = 30000)
	public void loaderFindsTheLibraryInLib() throws Exception
	{
		File dir = tmp.newFolder();
		// With no lib folder the library is not found.
		assertTrue(run(dir, null, "com.syrorio.utils.NativeLibraryLoader").contains("Native library is NOT loaded OK"));

		File c = new File(dir, "t.c");
		Files.writeString(c.toPath(), "int t(void){return 1;}\n");
		new File(dir, "lib").mkdir();
		// The file name the loader looks for, picked by whether os.arch mentions 64, e.g.
		// libutils_lnative64.so on 64-bit Linux.
		String name = System.mapLibraryName(System.getProperty("os.arch").contains("64") ? "utils_lnative64" : "utils_lnative");
		int rc;
		try
		{
			rc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", "lib/" + name, "t.c").directory(dir).inheritIO().start().waitFor();
		}
		catch (Exception noGcc)
		{
			rc = -1;
		}
		// Without gcc the test is skipped, not failed.
		assumeTrue(rc == 0);
		assertTrue(run(dir, null, "com.syrorio.utils.NativeLibraryLoader").contains("Native library IS loaded OK"));
	}

	/** The caller of FileOpener.open: a VM whose PATH holds the test's own "open". */
	public static void main(String[] args)
	{
		FileOpener.open(new File(args[0]));
	}

	@Test(timeout = 30000)
	public void openerRunsOpenInASecondVm() throws Exception
	{
		File dir = tmp.newFolder();
		File record = new File(dir, "opened.txt");
		File open = new File(dir, "open");
		// The script writes its first argument to a .part file and then renames it, so the test
		// never reads a half-written record.
		Files.writeString(open.toPath(), "#!/bin/sh\necho \"$1\" > " + record + ".part && mv " + record + ".part " + record + "\n");
		open.setExecutable(true);
		File doc = new File(dir, "my notes.txt");
		doc.createNewFile();

		// The document name has a space, so its path must reach open as a single argument.
		String out = run(dir, dir.getPath(), NativeProgramsTest.class.getName(), doc.getName());
		assertTrue(out, out.contains("Opening " + doc.getName()));
		// open may still be running after the VM exits, so the record is awaited; the test timeout
		// bounds the wait.
		while (!record.exists())
			Thread.sleep(100);
		assertEquals(doc.getCanonicalPath() + "\n", Files.readString(record.toPath()));
	}
}
