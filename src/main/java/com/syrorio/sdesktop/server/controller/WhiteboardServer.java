package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//class for handling server-end behavior for whiteboard connections

public class WhiteboardServer extends Thread implements MSG, GC, ServerPart {

  ////////////////////////////////////////// variables
  MessageReader messageReader;
  MessageWriter messageWriter;

  SDesktopServerController controller;
  SDesktopServerInstance instance;
  String username;

  /**
   * Checked only before each read, so a thread blocked in read() stops only after the next message
   * arrives or the stream fails.
   */
  boolean die = false;
  ////////////////////////////////////////// variables

  ////////////////////////////////////////// implement server part
  public void die(){
    die = true;
  }
  ////////////////////////////////////////// implement server part

  public void log(String msg){
    System.out.println(msg);
  }

  /**
   * The constructor does not start the thread; the caller must call start().
   */
  public WhiteboardServer(
    SDesktopServerInstance instance,
    SDesktopServerController controller,
    InputStream in, OutputStream out, String username
  ){

    super("WhiteboardServerThread");
    this.controller = controller;
    this.instance = instance;
    this.username = username;

    //create the message reader and writer
    messageReader = new MessageReader(in);
    messageWriter = new MessageWriter(out);

  }

  /**
   * Writes a message straight to this client's connection.
   */
  public void broadcastWhiteboard(Message m) throws IOException {
    messageWriter.write(m);
  }

  //the message loop
  public void run() {

    //to ensure we have the most recent message for error reporting
    Message message = null;

    try {

      //start message loop
      while(!die){

        //read messages and delegate them
        message = messageReader.read();
        handleMessage(message);

      }

    } catch (IOException e) {

      if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL){
        System.out.println("(Whiteboard Server) LAST MESSAGE:"+message);
        e.printStackTrace();
      } else {
        System.out.println(e);
      }

      log("Connection terminated");

    } catch (Throwable e) {
      log("An unclassified error occurred in ClipboardServer: "+Debugger.getStackTrace(e));
      System.out.println("(Whiteboard Server) LAST MESSAGE:"+message);
      e.printStackTrace();
    }

    // Reached on every exit from the loop, whether normal or after an error, so the instance is
    // always told this part has ended.
    instance.died();

  }

  public void handleMessage(Message m) throws IOException {

    //classify the message type
    int type = m.getType();

    //whiteboard send message
    if(type==393217){

      // Only this type is handled: it is tagged with the sender's name and host, then handed to
      // the controller to broadcast. Other types are logged and dropped.
      if(CentralDebugging.MSG_VERBOSE){
        System.out.println("WBRD_SEND "+m);
      }

      //tag the message with the sender's name and host
      m.append(username+" ("+controller.getUserHost(username)+")");

      //now broadcast the whiteboard message
      controller.broadcastWhiteboard(instance, m);

    } else {
      log("unrecognised whiteboard server message "+m);
    }

  }

}
