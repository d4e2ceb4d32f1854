/*
 * Lets a body be streamed straight to the output instead of held in memory.
 */
package com.syrorio.shelp.proxy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of an HTTP response straight to the connection; getLength gives the
 * Content-Length (negative when unknown).
 */
public interface HttpResponsePrinter {

	public int getLength();

	public void writeData(OutputStream out) throws IOException;
}
