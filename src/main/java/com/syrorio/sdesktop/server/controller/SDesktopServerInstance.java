package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;
import com.syrorio.utils.multiplex.Multiplexer;

import java.io.IOException;
import java.net.Socket;

//one connected client: its channels over the one connection, the machine password if one is set,
//then its FTPServer, WhiteboardServer and InputServer
public class SDesktopServerInstance extends Thread implements MSG, GC {

  SDesktopServerController controller;
  Socket socket;
  Multiplexer mux;

  String username;
  String host;

  FTPServer ftpserver;
  volatile WhiteboardServer whiteboard;
  InputServer inputserver;

  boolean dead = false;

  public SDesktopServerInstance(SDesktopServerController controller, Socket socket) throws IOException {
    super("SDesktopServerInstanceThread");
    this.controller = controller;
    this.socket = socket;
    host = socket.getInetAddress().getHostName();
    mux = new Multiplexer(socket.getInputStream(), socket.getOutputStream(), CHANNELS);
  }

  public void run() {
    try {
      MessageReader in = new MessageReader(mux.getInputStream(CH_CONTROL));
      MessageWriter out = new MessageWriter(mux.getOutputStream(CH_CONTROL));

      Message m = new Message(CONNECT_HELLO);
      m.append(Version.getEncodedCurrentVersion());
      m.append(PasswordStorage.REQUIRED);
      out.write(m);

      //wait for the right password, if one is set
      while (true) {
        m = in.read();
        String pass = (String)m.get(1);
        if (m.getType() == CONNECT_LOGIN && (!PasswordStorage.REQUIRED || (pass != null && pass.equals(PasswordStorage.PASSWORD)))) break;
        System.out.println("Login from "+host+" FAILED");
        Thread.sleep(1000);
        m = new Message(CONNECT_LOGIN);
        m.append(false);
        out.write(m);
      }
      username = (String)m.get(0);

      inputserver = new InputServer(this, controller, mux.getInputStream(CH_INPUT), mux.getOutputStream(CH_INPUT));
      ftpserver = new FTPServer(this, controller,
          mux.getInputStream(CH_FTP), mux.getOutputStream(CH_FTP),
          mux.getInputStream(CH_FTP_GET), mux.getOutputStream(CH_FTP_GET),
          mux.getInputStream(CH_FTP_PUT), mux.getOutputStream(CH_FTP_PUT),
          mux.getInputStream(CH_CRC_SERVER), mux.getOutputStream(CH_CRC_SERVER),
          mux.getInputStream(CH_CRC_CLIENT), mux.getOutputStream(CH_CRC_CLIENT),
          inputserver);
      whiteboard = new WhiteboardServer(this, controller, mux.getInputStream(CH_WHITEBOARD), mux.getOutputStream(CH_WHITEBOARD), username);
      inputserver.start();
      ftpserver.start();
      whiteboard.start();
      //accepted once its parts are running
      m = new Message(CONNECT_LOGIN);
      m.append(true);
      out.write(m);
      System.out.println("Client "+username+" ("+host+") connected");
    } catch (Exception e) {
      System.out.println("Client "+host+" left before logging in: "+e);
      died();
    }
  }

  /**
   * Ends the client's session: its parts stop and its connection closes. Called by each part as
   * it ends; only the first call does anything.
   */
  public void died() {
    synchronized (this) {
      if (dead) return;
      dead = true;
    }
    if (inputserver != null) inputserver.die();
    if (ftpserver != null) ftpserver.die();
    if (whiteboard != null) whiteboard.die();
    mux.close();
    try {
      socket.close();
    } catch (IOException e) {
    }
    controller.removeInstance(this);
    System.out.println("Client "+username+" ("+host+") disconnected");
  }

}
