package utils.vm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts a class's main in a new Java VM with this VM's class path.
 */
public class VMFork
{
	String className;
	String[] args;

	public VMFork(String className, String[] args)
	{
		this.className = className;
		this.args = args;
	}

	public Process fork() throws IOException
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(className);
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).start();
	}
}
