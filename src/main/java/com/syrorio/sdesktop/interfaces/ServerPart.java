package com.syrorio.sdesktop.interfaces;

/**
 * One part of a connected client's session on the server (file transfer, whiteboard, input).
 */
public interface ServerPart {

  /**
   * Asks the part to stop; it ends at its next message or when its connection fails.
   */
  public void die();

}
