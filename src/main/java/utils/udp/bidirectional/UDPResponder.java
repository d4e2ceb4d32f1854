package utils.udp.bidirectional;

import java.io.IOException;

/**
 * Sends a datagram back to whoever a received one came from.
 */
public interface UDPResponder
{
	public void send(byte[] dat) throws IOException;
}
