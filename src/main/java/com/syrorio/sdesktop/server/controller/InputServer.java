package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.GC;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerPart;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

//the client's input and screen: mouse, keys and text go to this machine's screen through a Robot,
//and the screen goes back as the PNG tiles that changed since the client last asked
public class InputServer extends Thread implements MSG, GC, ServerPart {

  //keys typed with shift, and the key under each
  private static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
  private static final String UNSHIFTED = "`1234567890-=[]\\;',./";

  //medium colour: 3 bits red, 3 green, 2 blue
  private static final IndexColorModel MEDIUM;
  static {
    byte[] r = new byte[256], g = new byte[256], b = new byte[256];
    for (int i = 0; i < 256; i++) {
      r[i] = (byte)((i>>5)*255/7);
      g[i] = (byte)((i>>2&7)*255/7);
      b[i] = (byte)((i&3)*255/3);
    }
    MEDIUM = new IndexColorModel(8, 256, r, g, b);
  }

  MessageReader messageReader;
  MessageWriter messageWriter;

  SDesktopServerController controller;
  SDesktopServerInstance instance;

  Robot robot;

  boolean colour = true;
  int depth = 255;
  boolean hardwareAcceleration = true;

  //the pixels of each tile as last sent, by tile
  HashMap<Integer, int[]> sentTiles = new HashMap<Integer, int[]>();

  boolean die = false;

  public void die(){
    die = true;
  }

  public void log(String msg){
    System.out.println(msg);
  }

  public InputServer(
    SDesktopServerInstance instance,
    SDesktopServerController controller,
    InputStream in, OutputStream out
  ){
    super("InputServerThread");
    this.controller = controller;
    this.instance = instance;
    messageReader = new MessageReader(in);
    messageWriter = new MessageWriter(out);
  }

  /**
   * Only Windows Vista keeps users out of its protected folders, where file operations would need
   * a helper.
   */
  public boolean isVistaFileTransferRequired() {
    return System.getProperty("os.name").equals("Windows Vista");
  }

  //there is no helper here: the file operations run directly
  public void vistaRenameFile(String from, String to) {
    new File(from).renameTo(new File(to));
  }

  public void vistaNewFolder(String path) {
    new File(path).mkdirs();
  }

  public void vistaDeleteFile(String path) throws IOException {
    FTPUtil.deleteFiles(new File(path));
  }

  public void run() {
    Message message = null;
    try {
      while(!die){
        message = messageReader.read();
        messageWriter.write(handleMessage(message));
      }
    } catch (IOException e) {
      if(CentralDebugging.PRINT_STACK_ON_CONNECTION_FAIL){
        System.out.println("(Input Server) LAST MESSAGE:"+message);
        e.printStackTrace();
      } else {
        System.out.println(e);
      }
      log("Connection terminated");
    } catch (Throwable e) {
      log("An unclassified error occurred in InputServer: "+Debugger.getStackTrace(e));
      System.out.println("(Input Server) LAST MESSAGE:"+message);
    }
    instance.died();
  }

  private Robot robot() throws AWTException {
    if (robot == null) {
      robot = new Robot();
      robot.setAutoDelay(5);
    }
    return robot;
  }

  private Rectangle getScreenBounds() {
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getDefaultConfiguration().getBounds();
  }

  /**
   * Every request gets one reply: its answer, or UNRECOGNISED with the reason.
   */
  public Message handleMessage(Message m) throws IOException {
    int type = m.getType();
    Message ret = new Message(type);
    try {
      if (type == INPUT_SCREEN_SIZE) {
        Rectangle r = getScreenBounds();
        ret.append(r.x);
        ret.append(r.y);
        ret.append(r.width);
        ret.append(r.height);
        ret.append(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length);
      } else if (type == INPUT_MOUSE_DOWN) {
        robot().mouseMove(m.getAsInt(0), m.getAsInt(1));
        robot.mousePress(m.getAsInt(2));
      } else if (type == INPUT_MOUSE_UP) {
        robot().mouseMove(m.getAsInt(0), m.getAsInt(1));
        robot.mouseRelease(m.getAsInt(2));
      } else if (type == INPUT_KEY_DOWN) {
        robot().keyPress(m.getAsInt(0));
      } else if (type == INPUT_KEY_UP) {
        robot().keyRelease(m.getAsInt(0));
      } else if (type == INPUT_TYPE_TEXT) {
        typeText(m.getAsString(0));
      } else if (type == INPUT_CTRL_ALT_DEL) {
        robot().keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_ALT);
        robot.keyPress(KeyEvent.VK_DELETE);
        robot.keyRelease(KeyEvent.VK_DELETE);
        robot.keyRelease(KeyEvent.VK_ALT);
        robot.keyRelease(KeyEvent.VK_CONTROL);
      } else if (type == INPUT_GET_TILES) {
        addChangedTiles(ret, m.getAsBoolean(0));
      } else if (type == INPUT_GET_SETTINGS) {
        ret.append(colour);
        ret.append(depth);
        ret.append(hardwareAcceleration);
      } else if (type == INPUT_SET_COLOUR) {
        colour = m.getAsBoolean(0);
        depth = m.getAsInt(1);
        sentTiles.clear();
      } else if (type == INPUT_SET_HARDWARE) {
        //kept and reported; there is no display driver setting to switch here
        hardwareAcceleration = m.getAsBoolean(0);
      } else {
        log("unrecognised input server message "+m);
        ret = new Message(UNRECOGNISED);
        ret.append("unrecognised");
      }
    } catch (AWTException | RuntimeException ex) {
      log("Input request failed: "+ex);
      ret = new Message(UNRECOGNISED);
      ret.append(ex.toString());
    }
    return ret;
  }

  private void typeText(String text) throws AWTException {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int shifted = SHIFTED.indexOf(c);
      boolean shift = shifted != -1 || Character.isUpperCase(c);
      int code = KeyEvent.getExtendedKeyCodeForChar(shifted != -1 ? UNSHIFTED.charAt(shifted) : c);
      if (code == KeyEvent.VK_UNDEFINED) continue;
      if (shift) robot().keyPress(KeyEvent.VK_SHIFT);
      try {
        robot().keyPress(code);
        robot.keyRelease(code);
      } finally {
        if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
      }
    }
  }

  /**
   * Appends the screen's bounds, the pointer and, as sub-messages [x, y, PNG], every tile that
   * differs from what was last sent (all of them when all is set).
   */
  private void addChangedTiles(Message ret, boolean all) throws AWTException, IOException {
    Rectangle r = getScreenBounds();
    BufferedImage screen = robot().createScreenCapture(r);
    Point p = MouseInfo.getPointerInfo().getLocation();
    ret.append(r.x);
    ret.append(r.y);
    ret.append(r.width);
    ret.append(r.height);
    ret.append(p.x);
    ret.append(p.y);
    if (all) sentTiles.clear();
    for (int y = 0; y < r.height; y += TILE) {
      for (int x = 0; x < r.width; x += TILE) {
        int w = Math.min(TILE, r.width-x);
        int h = Math.min(TILE, r.height-y);
        int[] px = screen.getRGB(x, y, w, h, null, 0, w);
        if (Arrays.equals(px, sentTiles.put(y/TILE*1000+x/TILE, px))) continue;
        Message tile = new Message();
        tile.append(x);
        tile.append(y);
        tile.append(toPng(px, w, h));
        ret.append(tile);
      }
    }
  }

  //full colour as RGB, medium as 8-bit palette, no colour as grey
  private byte[] toPng(int[] px, int w, int h) throws IOException {
    BufferedImage img;
    if (colour && depth > 8) {
      img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      img.setRGB(0, 0, w, h, px, 0, w);
    } else {
      img = colour ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, MEDIUM)
                   : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
      byte[] data = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
      for (int i = 0; i < px.length; i++) {
        int c = px[i];
        data[i] = colour ? (byte)((c>>16&0xE0) | (c>>11&0x1C) | (c>>6&3))
                         : (byte)(((c>>16&0xff)*77 + (c>>8&0xff)*150 + (c&0xff)*29) >> 8);
      }
    }
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bout);
    return bout.toByteArray();
  }

}
