package com.syrorio.sdesktop.interfaces;

/**
 * Message types between the remote desktop server and its clients.
 */
public interface MSG {

  /** Reply to a request that was not recognised or failed. */
  int UNRECOGNISED = 0xEEEE0000;

  //control channel: hello and machine password
  int CONNECT_HELLO = 0x10001;
  int CONNECT_LOGIN = 0x10002;

  //input and screen
  int INPUT_SCREEN_SIZE = 0x50001;
  int INPUT_MOUSE_DOWN = 0x50003;
  int INPUT_MOUSE_UP = 0x50004;
  int INPUT_KEY_DOWN = 0x50005;
  int INPUT_KEY_UP = 0x50006;
  int INPUT_TYPE_TEXT = 0x50007;
  int INPUT_CTRL_ALT_DEL = 0x50008;
  int INPUT_GET_TILES = 0x50009;
  int INPUT_GET_SETTINGS = 0x5000A;
  int INPUT_SET_COLOUR = 0x5000B;
  int INPUT_SET_HARDWARE = 0x5000C;

  //file transfer, main channel
  int FTP_ROOTS = 0x70001;
  int FTP_SEPARATOR = 0x70002;
  int FTP_LIST = 0x70003;
  int FTP_SIZE = 0x70027;

  //file transfer, get, put and CRC channels
  int FTP_GET = 0x70025;
  int FTP_GET_NO_RESTART = 0x70026;
  int FTP_FILE_START = 0x70028;
  int FTP_FILE_DATA = 0x70029;
  int FTP_FILE_END = 0x7002A;
  int FTP_RESUME_INFO = 0x7002B;

}
