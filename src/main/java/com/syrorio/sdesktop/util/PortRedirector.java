package com.syrorio.sdesktop.util;

/**
 * A port redirection a client user interface is handed (LightweightClientUserInterface.setPortRedirector).
 * No code calls a member of it, so it holds none.
 */
public class PortRedirector {
}
