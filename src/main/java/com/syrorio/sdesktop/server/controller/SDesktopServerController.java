package com.syrorio.sdesktop.server.controller;

import com.syrorio.shelp.util.PasswordStorage;
import com.syrorio.utils.message.Message;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

//the remote desktop server: clients on one port, each an SDesktopServerInstance, and web
//requests on another, each connection a WebServer
public class SDesktopServerController {

  ServerSocket clientServer;
  ServerSocket webServer;

  ArrayList<SDesktopServerInstance> instances = new ArrayList<SDesktopServerInstance>();

  boolean on = false;

  /**
   * args: client port, web port and, optionally, the address to listen on (all by default). A
   * serviceconfig.xml in the working folder sets the machine password.
   */
  public static void main(String[] args) throws Exception {
    File config = new File("serviceconfig.xml");
    if (config.exists()) PasswordStorage.load(config);
    SDesktopServerController server = new SDesktopServerController(
        Integer.parseInt(args[0]), Integer.parseInt(args[1]),
        args.length > 2 ? InetAddress.getByName(args[2]) : null);
    System.out.println("SimpleDesktop server serving ports "+server.getServedSockets()
        +(PasswordStorage.REQUIRED ? ", machine password required" : ""));
  }

  public SDesktopServerController(int clientPort, int webPort, InetAddress bind) throws IOException {
    clientServer = new ServerSocket(clientPort, 50, bind);
    webServer = new ServerSocket(webPort, 50, bind);
    on = true;
    new Thread(() -> acceptClients(), "SDesktopClientAcceptThread").start();
    new Thread(() -> acceptWeb(), "SDesktopWebAcceptThread").start();
  }

  private void acceptClients() {
    try {
      while (on) {
        Socket s = clientServer.accept();
        SDesktopServerInstance instance = new SDesktopServerInstance(this, s);
        synchronized (instances) {
          instances.add(instance);
        }
        instance.start();
      }
    } catch (IOException e) {
      if (on) e.printStackTrace();
    }
  }

  private void acceptWeb() {
    try {
      while (on) {
        final Socket s = webServer.accept();
        //a WebServer serves its connection until the browser closes it; then the socket is closed
        new Thread("WebConnectionThread") {
          public void run() {
            try {
              new WebServer(s.getLocalAddress().getHostAddress(), clientServer.getLocalPort(),
                  s.getInputStream(), s.getOutputStream(), SDesktopServerController.this).join();
            } catch (Exception e) {
              e.printStackTrace();
            }
            try {
              s.close();
            } catch (IOException e) {
            }
          }
        }.start();
      }
    } catch (IOException e) {
      if (on) e.printStackTrace();
    }
  }

  /**
   * Stops listening and ends every client's session.
   */
  public void stop() {
    on = false;
    try {
      clientServer.close();
      webServer.close();
    } catch (IOException e) {
    }
    for (SDesktopServerInstance instance : getInstances()) instance.died();
  }

  public boolean isServerON() {
    return on;
  }

  /**
   * The client port and the web port.
   */
  public ArrayList getServedSockets() {
    ArrayList<Integer> list = new ArrayList<Integer>();
    list.add(clientServer.getLocalPort());
    list.add(webServer.getLocalPort());
    return list;
  }

  /**
   * The host a user is connected from, or null if that user is not connected.
   */
  public String getUserHost(String user) {
    for (SDesktopServerInstance instance : getInstances()) {
      if (user.equals(instance.username)) return instance.host;
    }
    return null;
  }

  /**
   * Sends a whiteboard message to every logged-in client but its sender.
   */
  public void broadcastWhiteboard(SDesktopServerInstance from, Message m) {
    for (SDesktopServerInstance instance : getInstances()) {
      if (instance == from || instance.whiteboard == null) continue;
      try {
        instance.whiteboard.broadcastWhiteboard(m);
      } catch (IOException e) {
        System.out.println("Whiteboard to "+instance.username+" failed: "+e);
      }
    }
  }

  void removeInstance(SDesktopServerInstance instance) {
    synchronized (instances) {
      instances.remove(instance);
    }
  }

  private SDesktopServerInstance[] getInstances() {
    synchronized (instances) {
      return instances.toArray(new SDesktopServerInstance[0]);
    }
  }

}
