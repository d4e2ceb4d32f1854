/*
 * Serves one remote file-transfer session over five reader/writer channel pairs. The command
 * channel is handled on this thread, the get and put channels each get a helper thread, and the
 * two checksum channels go to FTPUtilServer for use during transfers. The run loop reads one
 * command at a time, answers it through handleMessage and writes the reply back. Getter sends
 * requested files, Putter receives uploaded ones, and a command can set the shared put_cancel flag
 * to stop the Getter's current send. When the command loop stops for any reason, the owning
 * instance is told through died().
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * this class is a 'dumb' FTP server - it requires the client to issue the FTP commands EXCEPT
 * that it reports the roots of the drives if you ask for the roots of the drives.
 *
 * Thread safety: this class is mostly thread safe except put_cancel which is accessed from two
 * threads but doesn't have to be 100% guaranteed to actually stop the file.
 *
 */
public class FTPServer extends Thread implements MSG, GC, ServerPart {
  @Override
  public void die() {
    // Only checked between commands, so a read blocked on the command channel keeps the loop alive
    // until that read returns or fails.
    die = true;
  }

  MessageReader min;
  MessageWriter mout;

  MessageReader get_in;
  MessageWriter get_out;

  MessageReader put_in;
  MessageWriter put_out;

  MessageReader crc_serv_in;
  MessageWriter crc_serv_out;

  MessageReader crc_client_in;
  MessageWriter crc_client_out;

  SDesktopServerController controller;
  SDesktopServerInstance instance;

  FTPUtilServer utilserver;
  InputServer inputserver;

  boolean die = false;

  public void log(String msg) {
    System.out.println(msg);
  }

  public FTPServer(SDesktopServerInstance instance,
      SDesktopServerController controller,
      InputStream minInput,
      OutputStream minOutput,

      InputStream getInput,
      OutputStream getOutput,
      InputStream putInput,
      OutputStream putOutput,
      InputStream crc_s_input,
      OutputStream crc_s_output,
      InputStream crc_c_input,
      OutputStream crc_c_output,
      InputServer inputserver
    ) {
    super("FTPServerThread");

    this.controller = controller;
    this.instance = instance;
    this.inputserver = inputserver;

    min = new MessageReader(minInput);
    mout = new MessageWriter(minOutput);

    get_in = new MessageReader(getInput);
    get_out = new MessageWriter(getOutput);

    put_in = new MessageReader(putInput);
    put_out = new MessageWriter(putOutput);

    crc_serv_in = new MessageReader(crc_s_input);
    crc_serv_out = new MessageWriter(crc_s_output);

    crc_client_in = new MessageReader(crc_c_input);
    crc_client_out = new MessageWriter(crc_c_output);

    // The checksum readers and writers are handed only to FTPUtilServer, and this class never
    // reads or writes them directly.
    utilserver = new FTPUtilServer(crc_serv_in,
                                   crc_serv_out,
                                   crc_client_in,
                                   crc_client_out);

  }

  @Override
  public void run() {

    // The transfer threads start before the command loop and are not stopped by die(); each ends
    // only when its own read or transfer throws IOException.
    new Getter(this).start();
    new Putter(this).start();

    Message m = null;
    try {
      while(!die) {
        m = min.read();

        // In the shown code handleMessage never returns null, so every command gets a reply,
        // UNRECOGNISED when no branch matched.
        m = handleMessage(m);
        if (m!=null) mout.write(m);
      }
    } catch (IOException e) {
      if (CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL) {
        System.out.println("(FTP Server) LAST MESSAGE:"+m);
        e.printStackTrace();
      } else {
        System.out.println(e);
      }

      log("Connection terminated");
    } catch (Throwable e) {
      log("An unclassified error occurred in FTPServer: "+Debugger.getStackTrace(e));

      System.out.println("(FTP Server) LAST MESSAGE:"+m);
      e.printStackTrace();
    }

    // Every exit reaches this point, because Throwable is caught as well, so the instance is
    // notified exactly once when the loop ends.
    instance.died();
  }

  public Message handleMessage(Message m) throws IOException {
    int type = m.getType();

    // Only the final else branch leaves this default unchanged, after logging the unknown message.
    Message ret = new Message(UNRECOGNISED);


    if (type == FTP_ROOTS) {
      ret = new Message(FTP_ROOTS);

      // list the filesystem roots
      {
        File[] roots = File.listRoots();
        for (int i = 0; i < roots.length; i++) {
          // Each root gets the prefix "|D:|" before its path, so on Windows a root C:\ is sent as
          // "|D:|C:\".
          ret.append("|D:|" + roots[i].getPath());
        }
      }

      return ret;
    } else if (type == 458786) {
      ret = new Message(458786);

      try {
        List files = ClipboardUtil.getClipboardAsFiles();
        for (int i = 0; i < files.size(); i++) {
          File f = (File)files.get(i);

          ret.append(f.getCanonicalPath());
        }
      } catch (Exception ex) {
        // Any failure reading the clipboard answers with an empty message of the same type instead
        // of an error.
        ret = new Message(458786);
      }
    } else if (type == 458784) {
      ret = new Message(458784);

      String tmpdir =  System.getProperty("java.io.tmpdir");
      // Forces a trailing separator, so /tmp becomes /tmp/ and the client can append a file name
      // directly.
      if (!tmpdir.endsWith(File.separator)) tmpdir+=File.separator;

      ret.append(tmpdir);
    } else if (type == FTP_SEPARATOR) {
      ret = new Message(FTP_SEPARATOR);

      ret.append(File.separator);
    } else if (type == FTP_SIZE) {
          String path = (String)m.get(0);

          ret = new Message(FTP_SIZE);
          // File.length() returns 0 for a path that does not exist, so that case answers 0 as
          // well.
          ret.append(new File(path).length());
    } else if (type == FTP_LIST) {
      String path = (String)m.get(0);

      // listFiles() returns null when the path is not a readable directory, and then the reply is
      // an empty FTP_LIST message.
      File[] files = new File(path).listFiles();
      ret = new Message(FTP_LIST);

      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          // Each entry is a nested message holding name, size, last-modified millis and the
          // directory flag, in that order.
          Message message = new Message();
          message.append(files[i].getName());
          message.append(files[i].length());
          message.append(files[i].lastModified());
          message.append(files[i].isDirectory());
          ret.append(message);
        }

        return ret;
      }
    } else if (type == 458770) {
      // Sets the flag that the Getter thread's current send watches; Getter clears it again once
      // that transfer returns.
      put_cancel[0] = true;

      ret = new Message(458770);
    } else if (type == 458788) {
      ret = new Message(458788);

      String dir = (String)m.get(0);
      String oldname = (String)m.get(1);
      String newname = (String)m.get(2);

      // When there is an inputserver and it reports isVistaFileTransferRequired, the rename goes
      // through it; otherwise File.renameTo is used. The same empty reply is sent in every case.
      if (inputserver != null) {
        if (inputserver.isVistaFileTransferRequired()) {
          inputserver.vistaRenameFile(
            new File(dir+File.separatorChar+oldname).getAbsolutePath(),
            new File(dir+File.separatorChar+newname).getAbsolutePath()
          );
        } else {
        new File(dir+File.separatorChar+oldname).renameTo(
          new File(dir+File.separatorChar+newname)
        );}
      } else {
        new File(dir+File.separatorChar+oldname).renameTo(
          new File(dir+File.separatorChar+newname)
        );
      }
    } else if (type == 458787) {
      ret = new Message(458787);

      String dir = (String)m.get(0);
      String file = (String)m.get(1);

      // dir and file are joined with the platform separator, and mkdirs also creates any missing
      // parent folders.
      File f = new File(dir+File.separatorChar+file);

      if (inputserver != null) {
        if (inputserver.isVistaFileTransferRequired()) {
          inputserver.vistaNewFolder(f.getAbsolutePath());
        } else
          f.mkdirs();
      } else
        f.mkdirs();
    } else if (type == 458772) {
      ret = new Message(458772);

      try {
        String dir = (String)m.get(0);
        String file = (String)m.get(1);

        File f = new File(dir+File.separatorChar+file);

        if (inputserver != null) {
          if (inputserver.isVistaFileTransferRequired()) {
            inputserver.vistaDeleteFile(f.getAbsolutePath());
          } else
            FTPUtil.deleteFiles(f);
        } else
          FTPUtil.deleteFiles(f);
      } catch (Exception ex) {
        ex.printStackTrace();
        // Only a thrown exception changes the reply to UNRECOGNISED; otherwise an empty 458772
        // reply comes back.
        ret = new Message(UNRECOGNISED);
      }
    } else if (type == 458771) {
      String remotedir = (String)m.get(0);
      String remotefile = (String)m.get(1);
      Long start = (Long)m.get(2);
      Long length = (Long)m.get(3);
      ret = new Message(458771);
      // only a CRC from the start of the file is supported
      if (start.longValue()!=0) {
        // A non-zero start answers with an empty byte array, so a request with start=100 gets no
        // checksum at all.
        ret.append(new byte[] {});
      } else {
        // Checksum over the first length bytes of the named file, computed by FTPUtil.getCRC64.
        ret.append(FTPUtil.getCRC64(new File(remotedir+File.separatorChar+remotefile), length.longValue()));
      }
    } else if (type == 458774) {
      // The reply type 458775 differs from the request type 458774, and the reply carries the two
      // doubles 3.0 and 12.0.
      ret = new Message(458775);
      ret.append(3D);
      ret.append(12D);
    } else {
      log("unrecognised FTP server message "+m);
    }

    return ret;
  }

  /**
   * A one-element array, so the same mutable flag can be passed by reference into FTPUtil
   * transfers and also set from the command thread.
   */
  boolean put_cancel[] = new boolean[1];

  /**
   * Serves get requests. Each message names localdir, remotedir and remotefile, and the file is
   * sent on get_out through FTPUtil.putFile, or through putFileNoRestart when the type is
   * FTP_GET_NO_RESTART.
   */
  static class Getter extends Thread {
    final FTPServer server;

    Getter(FTPServer server) {
      this.server = server;
    }

    public void run() {
      try {
        while(true) {
          // Blocks until the next request; an IOException here or inside a transfer ends the
          // thread without logging.
          Message m = server.get_in.read();

          String localdir = (String)m.get(0);
          String remotedir = (String)m.get(1);
          String remotefile = (String)m.get(2);

          if (m.getType()==FTP_GET_NO_RESTART) {
            FTPUtil.putFileNoRestart(0,
                Version.getEncodedCurrentVersion(),
                server.utilserver,
                server.get_out,
                remotedir,
                localdir,
                remotefile,
                server.put_cancel, null);
          } else {
            FTPUtil.putFile(0,
                Version.getEncodedCurrentVersion(),
                server.utilserver,
                server.get_out,
                remotedir,
                localdir,
                remotefile,
                server.put_cancel, null);
          }


          /* AFTER A READ WE MUST ALWAYS TURN OFF CANCEL */
          server.put_cancel[0] = false;
        }
      } catch (IOException ex) {
      }
    }
  }

  /**
   * Receives uploaded files one after another from put_in through FTPUtil.receiveFile, passing
   * inputserver along, until a read throws IOException.
   */
  static class Putter extends Thread {
    final FTPServer server;

    Putter(FTPServer server) {
      this.server = server;
    }

    public void run() {
      try {
        while(true) {
          // we dont need to send any back except the OK if received successfully!!
          FTPUtil.receiveFile(
            0, server.put_in, server.inputserver);
        }
      } catch (IOException ex) {
      }
    }
  }
}
