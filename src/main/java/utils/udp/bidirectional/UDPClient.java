package utils.udp.bidirectional;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * A UDP socket talking to one server: send() sends one datagram, and a daemon thread hands every
 * datagram that comes back to the listener, which may answer through the client. die() closes it.
 */
public class UDPClient implements UDPResponder, Runnable
{
	DatagramSocket socket;
	UDPListener listener;
	
	public UDPClient(String host, int port, UDPListener listener) throws IOException
	{
		this.listener = listener;
		socket = new DatagramSocket();
		socket.connect(new InetSocketAddress(host, port));
		Thread t = new Thread(this, "UDPClient "+host+":"+port);
		t.setDaemon(true);
		t.start();
	}
	
	public void send(byte[] dat) throws IOException
	{
		socket.send(new DatagramPacket(dat, dat.length));
	}
	
	public void run()
	{
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				listener.handleMessage(Arrays.copyOfRange(buf, p.getOffset(), p.getOffset()+p.getLength()), p.getSocketAddress(), this);
			} catch (Exception x) {
				if (!socket.isClosed()) {x.printStackTrace();}
			}
		}
	}
	
	public void die()
	{
		socket.close();
	}
}
