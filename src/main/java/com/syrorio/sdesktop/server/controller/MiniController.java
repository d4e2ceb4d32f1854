/*
 * Runs a standalone configuration session over an outbound NodeLink connection to a central
 * server. backwardsConnection exchanges and checks build-date versions, reads the server's RSA
 * public key, sends an RSA-encrypted Blowfish key, and then switches to a session key the server
 * returns under that Blowfish key. After sending the activity name it serves encrypted requests.
 * Password queries and login are always answered, while reading or replacing the service config
 * and closing the session need a login, unless no password is required. Any exception ends the
 * process.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.BuildDateUtil;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.rsa.RSAEncryptor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MiniController {

  /**
   * Runs one mini session from the gateway's service folder: activity, host and port of the
   * central server. The machine password comes from serviceconfig.xml two folders up.
   */
  public static void main(String[] args) throws Exception {
    PasswordStorage.load(new File(".."+File.separator+".."+File.separator+"serviceconfig.xml"));
    new MiniController().backwardsConnection(args[0], args[1], Integer.parseInt(args[2]), null, null, null);
  }

  public void backwardsConnection(String activity, String host, int port, String name, String url, NodeLinkStatusListener status) throws Exception {
    System.out.println("Trying to connect to host "+host+", port "+port+" on mini session "+activity);
    NodeLink sock = SHelpNodelinkConnector.getConnection(host, port, status);
    if (status != null) sock.addLinkStatusListener(status);

    System.out.println("Connected OK");

    OutputStream out = sock.getOutputStream();

    // send the build date as the version.
    StreamUtils.writeLong(out, BuildDateUtil.getServiceMagicBuildDate());


    InputStream in = sock.getInputStream();

    // Both sides send the same build-date long, and a mismatch or a failed read stops the link and
    // becomes the IOException below.
    try {
      long remote_version = StreamUtils.readLong(in);
      if (BuildDateUtil.getServiceMagicBuildDate() != remote_version)
        throw new Exception();
    } catch (Exception x) {
      sock.stop();
      throw new IOException("server does not appear to be a SimpleHelp server or is an incompatible version");
    }

    // Two folders above the working directory, the same place main loads the password file from.
    String sgServiceDir = ".."+File.separator+".."+File.separator;


//  read their public key, each part limited to 10000 characters
    String[] theirpub = new String[2];
    theirpub[0] = StreamUtils.readNStringUTF8(sock.getInputStream(), 10000);
    theirpub[1] = StreamUtils.readNStringUTF8(sock.getInputStream(), 10000);


    RSAEncryptor rsa_enc = SecurityUtil.getRSAEncryptor(theirpub);

    byte[] bkey = SecurityUtil.generateSymmetricKey();
    Blowfish bfish = new Blowfish();
    bfish.init(bkey);

    // send the encrypted blowfish key
    StreamUtils.writeBytes(out, rsa_enc.encrypt(bkey));
    out.flush();

//  read the new session key from the server, encrypted with our blowfish key
    byte enckey[] = StreamUtils.readNBytes(sock.getInputStream(), 50000);
    byte newkey []= bfish.decryptSecure(enckey, 0, true);
    // The first generated key protects only this one exchange; every later message is encrypted
    // with newkey.
    bfish = new Blowfish();
    bfish.init(newkey);

    StreamUtils.writeStringUTF8(out, activity);
    System.out.println("Security set up OK, ready for login and queries");

    try {
      boolean loggedIn = false;
      // When no password is required, every request is allowed from the start.
      if (!PasswordStorage.REQUIRED) loggedIn = true;
      // handle messages until the session ends
      while(true) {
        Message m = SecurityUtil.readMessage(in, bfish);

        int type = m.getType();

        Message ret = null;

        if (type==30000) {
          ret = new Message(1);

          ret.append(PasswordStorage.REQUIRED);
        } else if (type==31000) {
          ret = new Message(1);

          String pass = (String)m.get(0);
          if (pass.equals(PasswordStorage.PASSWORD)) {
            System.out.println("Mini session login OK");
            loggedIn = true;
            ret.append(true);
          } else {
            System.out.println("Mini session login FAILED");
            // A wrong password waits four seconds before the reply false is sent.
            try { Thread.sleep(4000); } catch (Exception x) { }

            ret.append(false);
          }
        } else if (loggedIn) {

          if (type==25000) {
            System.out.println("Request for SG config");

            // The whole config file is returned as raw bytes, and a missing file throws, which
            // ends the session.
            BufferedInputStream fin = new BufferedInputStream(
                  new FileInputStream(sgServiceDir+"serviceconfig.xml"));
            try {
              byte[] dat = StreamUtils.readAll(fin);

              ret = new Message(1);
              ret.append(dat);
            } finally {
              try { fin.close(); } catch (Exception x) { };
            }
          } else if (type==26000) {
            System.out.println("Request to store SG config");
            FileOutputStream fout = new FileOutputStream(
                  sgServiceDir+"serviceconfig.xml");
            try {
              System.out.println("Writing config...");

              fout.write((byte[])m.get(0));
              fout.flush();
              // The stream is closed inside the try as well; the second close in finally is
              // wrapped so it cannot throw.
              fout.close();

              System.out.println("Config written OK");

              ret = new Message(1);
            } finally {
              try { fout.close(); } catch (Exception x) { };
            }
          } else if (type==27000) {
            ret = new Message(1);

            System.out.println("Mini session complete, close requested");
            // The process exits before the reply is written, so the client gets no answer to this
            // request.
            System.exit(0);
          } else {
            System.out.println("Unrecognised message: "+m);

            // -2 answers any unknown type after login and any request other than the two login
            // types before it.
            ret = new Message(-2);
          }
        } else {
          System.out.println("Unrecognised message: "+m);

          ret = new Message(-2);
        }



        SecurityUtil.writeMessage(out, ret, bfish);
      }
    } catch (Exception x) {
      // Reached when the stream ends or any step fails; the process then exits with status 0
      // either way.
      x.printStackTrace();
      System.out.println("Session complete, exiting");
      System.exit(0);
    }
  }
}
