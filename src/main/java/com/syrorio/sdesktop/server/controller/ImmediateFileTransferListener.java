package com.syrorio.sdesktop.server.controller;

/**
 * Takes a file's bytes as they arrive, instead of a file on disk.
 */
public interface ImmediateFileTransferListener {

  /** the whole length of the file, told before its data */
  public void setFileLength(long len);

  public void fileDataReceived(byte[] dat);

  /** the last data has been given */
  public void finished();

}
