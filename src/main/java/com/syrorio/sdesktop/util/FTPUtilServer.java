/*
 * Answers and asks resume checks for file transfers over two pairs of message channels. The
 * constructor starts a daemon thread that loops over the serving pair. Each FTP_RESUME_INFO
 * request is answered with the local file's length and FTPUtil.getCRC64 of that many bytes, and
 * any other request with UNRECOGNISED, until a read or write throws. getResumeInfo sends its own
 * question on the client pair, and being synchronized keeps each question paired with its answer
 * when several threads ask.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.File;
import java.io.IOException;

/**
 * The two CRC channels of a file transfer: on one this side answers what copy of a file it has
 * (its length and CRC-64), on the other it asks the far side the same before sending a file.
 */
public class FTPUtilServer extends Thread implements MSG {

  MessageReader serv_in;
  MessageWriter serv_out;
  MessageReader client_in;
  MessageWriter client_out;

  public FTPUtilServer(MessageReader serv_in, MessageWriter serv_out,
      MessageReader client_in, MessageWriter client_out) {
    super("FTPUtilServerThread");
    this.serv_in = serv_in;
    this.serv_out = serv_out;
    this.client_in = client_in;
    this.client_out = client_out;
    setDaemon(true);
    // The thread starts inside the constructor, so the four streams are assigned first; run reads
    // serv_in straight away.
    start();
  }

  /**
   * Asks the far side for its copy of dir/file: [long length, byte[] CRC-64 of that length].
   */
  public synchronized Message getResumeInfo(String dir, String file) throws IOException {
    Message m = new Message(FTP_RESUME_INFO);
    m.append(dir);
    m.append(file);
    client_out.write(m);
    return client_in.read();
  }

  public void run() {
    try {
      while (true) {
        Message m = serv_in.read();
        Message ret = new Message(UNRECOGNISED);
        if (m.getType() == FTP_RESUME_INFO) {
          File f = new File((String)m.get(0), (String)m.get(1));
          // A missing path or a directory is reported as length 0, and the CRC is then taken over
          // zero bytes.
          long len = f.isFile() ? f.length() : 0;
          ret = new Message(FTP_RESUME_INFO);
          ret.append(len);
          ret.append(FTPUtil.getCRC64(f, len));
        }
        // Exactly one reply is written per request read, even an unrecognised one, so replies stay
        // in step with requests.
        serv_out.write(ret);
      }
    } catch (IOException ex) {
      //the connection ended
    }
  }

}
