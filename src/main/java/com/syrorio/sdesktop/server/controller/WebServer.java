package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.util.Version;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.BlowfishDecryptionStream;
import com.syrorio.utils.blowfish.BlowfishEncryptionStream;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

//These classes are used to create the instances that talk with client-side
//webservice clients.  This webservice manages distribution of the client
//download and creates the html webpage of the client itself.
//WebServer is an instance that serves just one client.
public class WebServer extends Thread {

  BufferedReader bread;

  OutputStream out;

  //references to the main server objects
  SDesktopServerController server;
  //these are used to pass the server address to the applet, so the
  //html pages can be customized with respect to the server.
  String ip;
  int port;

  private static final int REQUEST_FOR_PAGE =0;
  private static final int REQUEST_FOR_ZIP =1;
  private static final int REQUEST_FOR_GZIP =2;
  private static final int REQUEST_FOR_LOGO =3;
  private static final int REQUEST_FOR_WC640=4;
  private static final int REQUEST_FOR_WC800=5;
  private static final int REQUEST_FOR_WC1024=6;
  private static final int REQUEST_FOR_WCFULL=7;
  private static final int REQUEST_FOR_SDAPPLET=8;

  //key for the encrypted applet jar
  private static final String BLOWFISH_KEY = "BLOWFISH_KEY_PLACEHOLDER";

  //http version of the last request and path of the last requested image
  private int http_version =11;
  /**
   * Set only for GIF requests and read only by the logo branch of run().
   */
  String tmp_imgpath;

  //constructor
  public WebServer(String ip, int port, InputStream in, OutputStream out, SDesktopServerController server){
    super("WebServerThread");
    this.ip=ip;
    this.port=port;
    this.server = server;
    //set the input, output
    bread = new BufferedReader(new InputStreamReader(in));
    // All fields are assigned before the constructor calls start(), so run() never sees them
    // unset.
    this.out = out;
    //start the thread
    start();
  }

  //method to retrieve the web client page
  private String createWebClient(int width, int height){
    StringBuffer sb = new StringBuffer();
    sb.append("<html><head><title>SimpleDesktop Web Client by Northwind Labs</title></head><body bgcolor=\"FFE500\" style=\"font-family:Arial;\">\n");
    sb.append("<p align=\"center\"><a href=\"http://www.northwindlabs.example/redir_sdwc.php\"><img src=\"images/moogstars_med_bg.gif\" alt=\"Northwind Labs\" ></a>\n");
    sb.append("<br><a href=\"http://www.northwindlabs.example/redir_sdwc.php\"><B>Northwind Labs Freeware</B></a>\n");
    sb.append("<br><a href=\"http://www.northwindlabs.example/redir_sdwc.php\"><B>Help and Support</B></a>\n");
    sb.append("<p align=\"center\">");
    sb.append("<table width=\"100%\" height=\"100%\"><tr bgcolor=\"FF8000\"><td width=\"100%\" height=\"100%\" bgcolor=\"FF8000\">");
    sb.append("<applet code=\"com/syrorio/sdesktop/util/MainApplet\" archive=\"secure_sdapplet.jar\" align=\"middle\" width=\"100%\" height=\"100%\" hspace=\"0\" vspace=\"0\">");
    // ip and port are passed to the applet as parameters so it connects back to this server.
    sb.append("<param name=\"ip\" value=\""+ip+"\">");
    sb.append("<param name=\"port\" value=\""+port+"\">");
    sb.append("If you see this text then the web client may not be displaying on your browser correctly.  You can remedy this by downloading Java from <a href=\"www.java.com\">www.java.com</a>.");
    sb.append("</applet>");
    sb.append("</td></tr></table>");
    sb.append("</body>");
    sb.append("</html>");
    return sb.toString();
  }

  //method to retrieve the webpage
  private String createPage(){

    //get the stringbuffer
    StringBuffer sb = new StringBuffer();

    //write the html code to make a nice-looking webpage
    sb.append("<html><head><title>SimpleDesktop Server by Northwind Labs</title></head><body bgcolor=\"FFE500\" style=\"font-family:Arial;\">\n");
    sb.append("<a href=\"http://www.northwindlabs.example/redir_sdsrv.php\"><img src=\"images/moogstars_med_bg.gif\" alt=\"Northwind Labs\" ></a>\n");
    sb.append("<h2 style=\"font-family:Arial;\"><a style=\"color:black;\" href=\"http://www.northwindlabs.example/redir_sdsrv.php\">SimpleDesktop by Northwind Labs</a></h3>\n");
    sb.append("<B>Version "+Version.get()+"</B>\n");
    sb.append("<BR><B>Page generated on "+new Date(System.currentTimeMillis())+"</B>\n");
    //some basic info
    sb.append("<P><B>Status</B>\n");
    sb.append("<ul>\n");
    if(server.isServerON()){
      sb.append("<li>Server is <B>ON</B></li>\n");
    } else {
      sb.append("<li>Server is <B>OFF</B></li>\n");
    }
    //get served sockets and iterate
    sb.append("<li>Currently Serving Ports: ");
    ArrayList list = server.getServedSockets();
    // Elements must be mutually comparable; the ports are listed in ascending order, separated by
    // ", ".
    Collections.sort(list);
    for (int i=0; i<list.size(); i++) {
      sb.append(list.get(i));
      if(i<list.size()-1){
        sb.append(", ");
      }
    }
    sb.append("</li>\n");
    sb.append("</ul>\n");

    //web client
    sb.append("<P><B>Web Client:</B>");
    sb.append("<ul>");
    sb.append("<li><B><a href=\"wc_full.html\">Connect to this server</a></B></li>");
    sb.append("</ul>");

    //download link
    sb.append("<P><B>Download SimpleDesktop Multi-Platform Client:</B>");
    File zip = new File("SimpleDesktop-allplatforms.zip");
    sb.append("<ul>");
    // File.length() returns 0 for a missing file, so the link then shows "0k". Integer division
    // truncates, so 2,500,000 bytes shows as 2441k.
    sb.append("<li><a href=\"SimpleDesktop-allplatforms.zip\">SimpleDesktop Client (zip - "+(zip.length()/1024)+"k)</a></li>");
    sb.append("</ul>");
    sb.append("<P><B>Note:</B> you may require an extra download to run the SimpleDesktop Multi-Platform Client, see ");
    sb.append("<a href=\"http://www.northwindlabs.example/platformfaq.html\">Northwind Labs Platform FAQ</a>");
    sb.append(" for more information.");

    sb.append("<P><B>SimpleDesktop Multi-Platform Client Installation Instructions:</B>");
    sb.append("<ol>");
    sb.append("<li>Unzip the zip file or tar/gzip file you downloaded</li>");
    sb.append("<li>Install the <a href=\"http://www.java.com\">Java Runtime Environment</a> if you do not already have it</li>");
    sb.append("<li><B>On Windows,</B> run sdesktop.exe</li>");
    sb.append("<li><B>On Linux and other platforms,</B> run sdesktop.sh</li>");
    sb.append("</ol>");

    //close the html page
    sb.append("</body>");
    sb.append("</html>");

    return sb.toString();

  }

  /**
   * Reads header lines until the blank line that ends them. Only the GET line sets the request
   * type, so the type stays REQUEST_FOR_PAGE if no GET line arrives. A closed stream throws
   * EOFException, which run() treats as a signal to end the thread.
   */
  private int readHeader() throws IOException {
    //read the header
    String line = "_";
    int type = REQUEST_FOR_PAGE;

    //keep reading headers until the end of the header is reached
    while(line.length()>0){

      line=bread.readLine();
      //the client closed the stream
      if(line==null){
        throw new EOFException();
      }
      System.out.println("<"+line);
      // Matching uses the lowercased, trimmed line, and the first substring found wins. For
      // example, "get /simpledesktop-allplatforms.tar.gz http/1.1" is a gzip request, and "get
      // /wc_full.html http/1.1" is a full-screen client request.
      String lcline = line.toLowerCase().trim();

      //if the line is an http get request
      if(lcline.startsWith("get")) {

        //get http version
        if(lcline.endsWith("/1.1")){
          http_version=11;
        } else if(lcline.endsWith("/1.0")){
          http_version=10;
        } else {
          System.out.println("Could find no HTTP version in GET request");
          //default to 1.1
          http_version=11;
        }

        //examine what client is requesting -- the beauty of HTTP
        if(lcline.indexOf(".zip")!=-1){
          type=REQUEST_FOR_ZIP;
        } else if(lcline.indexOf(".gz")!=-1) {
          type=REQUEST_FOR_GZIP;
        } else if(lcline.indexOf(".gif")!=-1) {
          type=REQUEST_FOR_LOGO;
          tmp_imgpath="";
          int imagesIndex = lcline.indexOf("images");
          // The path runs from "images" up to the next space, so "get /images/logo.gif http/1.1"
          // gives "images/logo.gif". The path is lowercased and resolved against the working
          // directory. Without "images" it stays empty, so the request gets a 404 once its header
          // is read.
          if (imagesIndex != -1) tmp_imgpath = lcline.substring(imagesIndex, lcline.indexOf(' ', imagesIndex)).trim();
        } else if(lcline.indexOf("640")!=-1) {
          type=REQUEST_FOR_WC640;
        } else if(lcline.indexOf("800")!=-1) {
          type=REQUEST_FOR_WC800;
        } else if(lcline.indexOf("1024")!=-1) {
          type=REQUEST_FOR_WC1024;
        } else if(lcline.indexOf("full")!=-1) {
          type=REQUEST_FOR_WCFULL;
        } else if(lcline.indexOf("sdapplet")!=-1) {
          type=REQUEST_FOR_SDAPPLET;
        } else {
          type=REQUEST_FOR_PAGE;
        }

      }

    }

    return type;

  }

  public void write(String text) throws IOException {
    // Every header line ends with CRLF, and a call with "" writes the blank line that ends the
    // headers.
    text=text+"\r\n";
    out.write(text.getBytes());
    System.out.println(">"+text);
  }

  private void writeWebClient(int width, int height) throws IOException {

    //create the page html code
    String page = createWebClient(width, height);

    // readHeader only ever sets 11 or 10, so exactly one status line is written.
    if(http_version==11){
      write("HTTP/1.1 200 OK");
    } else if(http_version==10){
      write("HTTP/1.0 200 OK");
    }
    write("Content-Type: text/html");
    write("Content-Length: "+page.length());
    //write blank line to signal end of headers
    write("");
    out.write(page.getBytes());
  }

  /**
   * Headers only, with no body. This is sent whenever handling a request fails.
   */
  private void write404() throws IOException {

    //write the header
    if(http_version==11){
      write("HTTP/1.1 404 Not Found");
    } else if(http_version==10){
      write("HTTP/1.0 404 Not Found");
    }
    write("Content-Length: 0");
    write("");

  }

  private void writePage() throws IOException {

    //create the page html code
    String page = createPage();

    //write the header
    if(http_version==11){
      write("HTTP/1.1 200 OK");
    } else if(http_version==10){
      write("HTTP/1.0 200 OK");
    }
    write("Content-Type: text/html");
    write("Content-Length: "+page.length());
    //write blank line to signal end of headers
    write("");

    //write main page
    out.write(page.getBytes());

  }

  //write 200 OK, type and content-length
  //then copy the data
  private void writeFile(InputStream fin, String mimetype) throws IOException {

    //buffer the stream
    fin = new BufferedInputStream(fin);

    //read the whole file into the array, then close it
    byte[] fileBytes;
    try {
      fileBytes = StreamUtils.readAll(fin);
    } finally {
      fin.close();
    }

    //write the header
    if(http_version==11){
      write("HTTP/1.1 200 OK");
    } else if(http_version==10){
      write("HTTP/1.0 200 OK");
    }
    write("Content-Type: "+mimetype);
    // The whole file is read into memory first so that its exact length can be sent before the
    // body.
    write("Content-Length: "+fileBytes.length);
    //write blank line to signal end of headers
    write("");

    //write the file
    out.write(fileBytes);
    out.flush();

  }


  /**
   * Utility entry point that encrypts the file args[0] into args[1] with BLOWFISH_KEY. It is how
   * the encrypted jar served in run() is produced, and it needs both arguments.
   */
  public static void main(String[] args) throws Exception{

    FileInputStream fin = new FileInputStream(args[0]);
    FileOutputStream fout = new FileOutputStream(args[1]);

    //wrap the streams with encryption
    BlowfishEncryptionStream bfout = new BlowfishEncryptionStream(fout, BLOWFISH_KEY);

    //read inbound bytes, write to encrypted stream
    int value = fin.read();
    while(value!=-1){
      bfout.write(value);
      //get next byte
      value = fin.read();
    }

    bfout.close();

  }

  /**
   * Requests are served one after another on the same connection. The thread ends when the client
   * closes the stream or when even a 404 can't be written. Any other exception is answered with a
   * 404 and the loop goes on.
   */
  public void run(){

    //reads and processes requests
    while(true){
      try{

        int requestType = readHeader();

        System.out.println("WEB REQUEST "+requestType);

        // Requests that match none of the other patterns also come back as REQUEST_FOR_PAGE, so
        // they get the status page.
        if(requestType==REQUEST_FOR_PAGE) {

          writePage();

        } else if(requestType==REQUEST_FOR_LOGO) {

          //only serve images below the images folder
          if(tmp_imgpath.indexOf("..")!=-1){
            // Throwing here ends up in the general catch below, so the client receives a 404.
            throw new IOException("Invalid image path: "+tmp_imgpath);
          }
          FileInputStream fin = new FileInputStream(tmp_imgpath);
          writeFile(fin, "image/gif");
          fin.close();

        } else if(requestType==REQUEST_FOR_ZIP) {
          FileInputStream fin = new FileInputStream("SimpleDesktop-allplatforms.zip");
          writeFile(fin, "application/zip");
          fin.close();

        } else if(requestType==REQUEST_FOR_GZIP) {
          FileInputStream fin = new FileInputStream("SimpleDesktop-allplatforms.tar.gz");
          writeFile(fin, "application/gzip");
          fin.close();

        //web client pages
        } else if(requestType==REQUEST_FOR_WC640) {

          writeWebClient(640, 480);

        } else if(requestType==REQUEST_FOR_WC800) {

          writeWebClient(800,600);

        } else if(requestType==REQUEST_FOR_WC1024) {

          writeWebClient(1024,768);

        } else if(requestType==REQUEST_FOR_WCFULL) {

          //get screen dimensions
          Toolkit tk = Toolkit.getDefaultToolkit();
          // This is the screen size of the machine running this server, not the browser's. Without
          // a display, getScreenSize throws and the client gets a 404.
          Dimension d = tk.getScreenSize();
          int width = d.width;
          int height = d.height;

          writeWebClient(width,height);

        } else if(requestType==REQUEST_FOR_SDAPPLET) {

          // The encrypted jar is preferred and decrypted on the fly with the same key main() uses
          // to produce it. The plain jar is only the fallback.
          if(new File("lib/secure_sdapplet.jar").exists()){

            FileInputStream fin = new FileInputStream("lib/secure_sdapplet.jar");
            BlowfishDecryptionStream bfin = new BlowfishDecryptionStream(fin, BLOWFISH_KEY);
            writeFile(bfin, "application/x-compressed");
            fin.close();

          } else {

            FileInputStream fin = new FileInputStream("lib/sdapplet.jar");
            writeFile(fin, "application/x-compressed");
            fin.close();

          }
        } else {

          System.out.println("UNKNOWN REQUEST");

        }

      } catch (EOFException e) {

        //the client closed the stream, kill the thread
        return;

      } catch (Exception e) {

        e.printStackTrace();
        try{
          write404();
        } catch (IOException ex) {
          //even a 404 failed, kill the thread
          ex.printStackTrace();
          return;
        }

      }
    }

  }

}
