package com.syrorio.sdesktop.interfaces;

/**
 * General constants of the remote desktop: the channels carried over a client's one connection.
 */
public interface GC {

  int CH_CONTROL = 0;
  int CH_FTP = 1;
  int CH_FTP_GET = 2;
  int CH_FTP_PUT = 3;
  /** the client asks, the server answers */
  int CH_CRC_SERVER = 4;
  /** the server asks, the client answers */
  int CH_CRC_CLIENT = 5;
  int CH_WHITEBOARD = 6;
  int CH_INPUT = 7;
  int CHANNELS = 8;

  /** width and height of a screen tile */
  int TILE = 128;

}
