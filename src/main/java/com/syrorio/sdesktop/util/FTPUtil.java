package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.ImmediateFileTransferListener;
import com.syrorio.sdesktop.server.controller.InputServer;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Sends a file as messages (a start, its data in chunks, an end) and writes such a file into the
 * folder its start names. A transfer resumes where the receiver's copy matches the file.
 */
public class FTPUtil implements MSG {

  static final int CHUNK = 32768;

  static final long[] CRC_TABLE = new long[256];
  static {
    //CRC-64 (ECMA-182 polynomial, reflected)
    for (int i = 0; i < 256; i++) {
      long c = i;
      for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
      CRC_TABLE[i] = c;
    }
  }

  /**
   * Sends srcdir/file to the receiver's destdir, only the rest of it when the receiver's copy (asked
   * through util) matches the file's start. progress, if any, is told of each chunk sent.
   */
  public static void putFile(int verbose, int version, FTPUtilServer util, MessageWriter out,
      String srcdir, String destdir, String file, boolean[] cancel,
      ImmediateFileTransferListener progress) throws IOException {
    File f = new File(srcdir, file);
    Message info = util.getResumeInfo(destdir, file);
    long len = info.getAsLong(0);
    long start = 0;
    if (len > 0 && len <= f.length() && Arrays.equals((byte[])info.get(1), getCRC64(f, len))) start = len;
    send(verbose, version, out, f, destdir, file, start, cancel, progress);
  }

  /**
   * Sends all of srcdir/file, whatever the receiver has.
   */
  public static void putFileNoRestart(int verbose, int version, FTPUtilServer util, MessageWriter out,
      String srcdir, String destdir, String file, boolean[] cancel,
      ImmediateFileTransferListener progress) throws IOException {
    send(verbose, version, out, new File(srcdir, file), destdir, file, 0, cancel, progress);
  }

  private static void send(int verbose, int version, MessageWriter out, File f, String destdir,
      String file, long start, boolean[] cancel, ImmediateFileTransferListener progress) throws IOException {
    RandomAccessFile raf = null;
    long total = -1;
    try {
      raf = new RandomAccessFile(f, "r");
      total = raf.length();
    } catch (IOException ex) {
      System.out.println("Can't send "+f+": "+ex);
    }
    Message m = new Message(FTP_FILE_START);
    m.append(destdir);
    m.append(file);
    m.append(total);
    m.append(start);
    m.append(version);
    out.write(m);
    if (verbose > 0) System.out.println("Sending "+f+" from "+start+" of "+total);
    if (progress != null) progress.setFileLength(total);

    long pos = start;
    try {
      if (raf != null) {
        raf.seek(start);
        byte[] buf = new byte[CHUNK];
        while (pos < total && (cancel == null || !cancel[0])) {
          int n = raf.read(buf, 0, (int)Math.min(CHUNK, total-pos));
          if (n < 0) break;
          m = new Message(FTP_FILE_DATA);
          m.append(buf, 0, n);
          out.write(m);
          pos += n;
          if (progress != null) progress.fileDataReceived((byte[])m.get(0));
        }
      }
    } finally {
      if (raf != null) raf.close();
    }
    m = new Message(FTP_FILE_END);
    m.append(total >= 0 && pos == total);
    out.write(m);
    if (verbose > 0) System.out.println("Sent "+f+" up to "+pos+" of "+total);
    if (progress != null) progress.finished();
  }

  /**
   * Reads one file (start, data, end) and writes it into the folder its start names, cut to the
   * start offset first so only the part that matched stays. The input server's file operations
   * run directly, so the file is written in place whatever it says.
   */
  public static void receiveFile(int verbose, MessageReader in, InputServer inputserver) throws IOException {
    Message m = in.read();
    if (m.getType() != FTP_FILE_START) {
      System.out.println("Expected the start of a file, got "+m);
      return;
    }
    File dest = new File((String)m.get(0), (String)m.get(1));
    long total = m.getAsLong(2);
    long start = m.getAsLong(3);

    RandomAccessFile raf = null;
    try {
      if (total >= 0) {
        raf = new RandomAccessFile(dest, "rw");
        raf.setLength(start);
        raf.seek(start);
      }
    } catch (IOException ex) {
      System.out.println("Can't write "+dest+": "+ex);
    }

    try {
      //read to the end even when the file can't be written, so the next file starts in step
      while ((m = in.read()).getType() == FTP_FILE_DATA) {
        if (raf != null) raf.write((byte[])m.get(0));
      }
    } finally {
      if (raf != null) raf.close();
    }
    if (verbose > 0) System.out.println("Received "+dest+" complete="+m.get(0));
  }

  /**
   * Deletes a file, or a folder with everything in it.
   */
  public static void deleteFiles(File f) throws IOException {
    File[] files = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
    if (files != null) {
      for (int i = 0; i < files.length; i++) deleteFiles(files[i]);
    }
    if (!f.delete() && f.exists()) throw new IOException("Can't delete "+f);
  }

  /**
   * The CRC-64 of the first length bytes of f as 8 bytes, or no bytes when f is shorter or no file.
   */
  public static byte[] getCRC64(File f, long length) throws IOException {
    if (!f.isFile() || f.length() < length) return new byte[0];
    long crc = -1;
    InputStream fin = new FileInputStream(f);
    try {
      byte[] buf = new byte[CHUNK];
      for (long left = length; left > 0; ) {
        int n = fin.read(buf, 0, (int)Math.min(buf.length, left));
        if (n < 0) return new byte[0];
        for (int i = 0; i < n; i++) crc = CRC_TABLE[(int)(crc ^ buf[i]) & 0xff] ^ (crc >>> 8);
        left -= n;
      }
    } finally {
      fin.close();
    }
    crc = ~crc;
    byte[] ret = new byte[8];
    for (int i = 0; i < 8; i++) ret[i] = (byte)(crc >>> (56-8*i));
    return ret;
  }

}
