package com.syrorio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

/**
 * Simple file copy utilities.
 */

public class FileCopyUtil {

	/**
	 * Fetches fileurl into targetFile, replacing any existing file. Reading stops only when read
	 * returns -1.
	 */
	public static void getFileFromURL(URL fileurl,File targetFile) throws IOException {
		URLConnection fileurlc=fileurl.openConnection();
		
		// With caches off, each call fetches the resource afresh instead of a cached copy.
		fileurlc.setUseCaches(false);
		InputStream in = fileurlc.getInputStream();
		FileOutputStream fout = null;
		try {
			// targetFile must have a parent path: getParentFile() is null for a bare file name.
			targetFile.getParentFile().mkdirs();
			fout = new FileOutputStream(targetFile);
		
			int n=0;
			byte buf[] = new byte[50000];
			while(n!=-1) {
				n=in.read(buf);
				// Zero-length reads are skipped, and the final -1 is never written.
				if (n>0) {
					fout.write(buf,0,n);
				}
			}
		} finally {
			if (fout != null) {
				fout.close();
			}
			in.close();
		}
	}
	
	
	/**
	 * Copies a file from one directory to another directory overwriting any file
	 * of the same name in the destination directory.
	 */

	public static void copyFile(File source,File dest) throws IOException {		
		// The FileOutputStream below truncates dest, so a longer existing file keeps none of its
		// old bytes.
		if (!dest.exists())
			dest.createNewFile();
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);		
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// FileInputStream.read blocks until at least one byte or end of file, so this ends
			// only at -1.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}				
	}

	/**
	 * Copies a file from one directory to another directory overwriting any file
	 * of the same name in the destination directory.
	 */
	
	public static void copyFile(String file,String src,String dest) throws IOException {
		// file is a name resolved against both directories, so it keeps the same name in dest.
		copyFile(file,new File(src),new File(dest));
	}
	
	/**
	 * Copies a file from one directory to another directory overwriting any file
	 * of the same name in the destination directory.
	 */
	
	public static void copyFile(String file,File src,File dest) throws IOException {
		// Creates dest and any missing parents. An existing dest makes mkdirs return false, which
		// is ignored.
		dest.mkdirs();
		
		FileInputStream fin=null;
		FileOutputStream fout=null;
		
		try {
			fin=new FileInputStream(new File(src,file));			
			fout=new FileOutputStream(new File(dest,file));
			
			int n=0;			
			byte buf[] = new byte[75000];
			while(n!=-1) {
				n=fin.read(buf);
				if (n>0) {
					fout.write(buf,0,n);
				}
			}
			
			fin.close();
			fout.close();
		} catch (Exception e) {
			try {fin.close();} catch (Exception e2) {}
			try {fout.close();} catch (Exception e2) {}
			IOException ex=new IOException("Failed to transfer "+file+" from "+src+" to "+dest);
			// The underlying failure is kept as the cause, so its stack trace still shows.
			ex.initCause(e);
			throw ex;
		}

	}
	
	/**
	 * Copies a file from one directory to another directory to dest directory
	 * and under new file name. This one also overwrites any existing files.
	 */
	
	public static void copyFile(String file,String targetFileName,File src,File dest) throws IOException {
		// Same as copyFile(String,File,File), except the copy is named targetFileName inside dest.
		dest.mkdirs();
		
		FileInputStream fin=null;
		FileOutputStream fout=null;
		
		try {
			fin=new FileInputStream(new File(src,file));			
			fout=new FileOutputStream(new File(dest,targetFileName));
			
			int n=0;			
			byte buf[] = new byte[75000];
			while(n!=-1) {
				n=fin.read(buf);
				if (n>0) {
					fout.write(buf,0,n);
				}
			}
			
			fin.close();
			fout.close();
		} catch (Exception e) {
			try {fin.close();} catch (Exception e2) {}
			try {fout.close();} catch (Exception e2) {}
			IOException ex=new IOException("Failed to transfer "+file+" from "+src+" to "+ targetFileName + " in " + dest);
			ex.initCause(e);
			throw ex;
		}

	}				
	

	/**
	 * Stores an array of bytes to the specified folder and name given.
	 */
	
	public static void storeBytesToFile(byte[] dat,String targetFileName,String targetDirectory) throws IOException {
        (new File(targetDirectory)).mkdirs();
		FileOutputStream fout = null;

		try {
			fout = new FileOutputStream(targetDirectory+File.separator+targetFileName);
            // The whole array is written, so an empty array yields an empty file.
            fout.write(dat, 0, dat.length);
            fout.close();
		} catch (Exception e) {
            try {fout.close();} catch (Exception e2) {}
			IOException ex=new IOException("Failed to store "+targetFileName+" in "+targetDirectory);
			ex.initCause(e);
			throw ex;
		}		
	}
	
	/**
	 * Removes a directory and all of its contents.
	 *
	 * @return true if the complete directory was removed (or did not exist), false if it could not be
	 *    or is not a directory. If false is returned then some of the files in the directory may have been removed.
	 */
	
	public static boolean removeDirectory(File directory) {
	
		// null gives false. A missing directory gives true, since nothing is left. A plain file
		// gives false.
		if (directory == null)
			return false;
		if (!directory.exists())
			return true;
		if (!directory.isDirectory())
			return false;
	
		String[] list = directory.list();
	
		// File.list() may return null
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				File entry = new File(directory, list[i]);
		
			// Subdirectories are emptied depth first, so directory.delete() below sees an empty
			// directory.
			if (entry.isDirectory()) {
				if (!removeDirectory(entry))
					return false;
			}
			else {
				// The first failed deletion stops the walk, and entries already removed stay
				// removed.
				if (!entry.delete())
					return false;
				}
			}
		}
	
		return directory.delete();
	}
	

    /**
     * Copies via channels. The FileOutputStream truncates destFile before the transfer starts at
     * position 0.
     */
    public static void fastCopyFile(File sourceFile,File destFile) throws IOException {
        if(!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
        }
    }


}
