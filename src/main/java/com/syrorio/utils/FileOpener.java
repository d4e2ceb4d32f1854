package com.syrorio.utils;

import java.io.File;

import utils.vm.VMFork;

/**
 * Opens a file from a forked VM. On Windows the file is opened in Notepad,
 * elsewhere it is handed to the "open" command.
 */

public class FileOpener {

    /**
     * Failures are printed and not thrown, so the caller carries on.
     */
    public static void open(File f) {
        try {
            System.out.println("Opening "+f);
            // The path string becomes args[0] for main below.
            VMFork fork=new VMFork(FileOpener.class.getName(),new String[] {""+f});
            new ProcessPrinter(fork.fork(),System.out,System.err);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        File logfile=new File(args[0]);
        System.out.println("FileOpener process opening "+logfile);
        String os=System.getProperty("os.name").toLowerCase();
        // Any os.name containing "win", in any case, takes the notepad branch.
        if (os.indexOf("win") != -1) { // "win" was found, this is a windows OS
            Process p=Runtime.getRuntime().exec("cmd.exe /c start notepad.exe \""+logfile.getAbsoluteFile().getCanonicalPath()+"\"");
            new ProcessPrinter(p,System.out,System.err);
        } else {
            // The array form passes the path as a single argument, so spaces need no quoting.
            Process p=Runtime.getRuntime().exec(new String[] {"open",logfile.getAbsoluteFile().getCanonicalPath()});
            new ProcessPrinter(p,System.out,System.err);
        }
    }

}
