package utils.udp.bidirectional;

/**
 * Handed each datagram received, with its sender and a way to answer it.
 */
public interface UDPListener
{
	public void handleMessage(byte[] dat, Object uid, UDPResponder respond) throws Exception;
}
