package com.syrorio.utils;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Copies a process's output and error streams to two print streams, each on its own thread.
 */
public class ProcessPrinter
{
	Process process;

	public ProcessPrinter(Process process, PrintStream out, PrintStream err)
	{
		this.process = process;
		copy(process.getInputStream(), out);
		copy(process.getErrorStream(), err);
	}

	private static void copy(final InputStream in, final PrintStream out)
	{
		Thread t = new Thread("ProcessPrinter")
		{
			public void run()
			{
				try
				{
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1)
					{
						out.write(buf, 0, n);
						out.flush();
					}
				}
				catch (Exception x)
				{
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public boolean isAlive()
	{
		return process.isAlive();
	}
}
