package com.syrorio.utils.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.syrorio.utils.multiplex.OpenByteArrayOutputStream;

/**
 * The binary form of a Message: type, field count, then each field as its type code and value,
 * then the call stack (a flag and the text).
 */
public class MessageUtils implements MessageConstants
{
	/**
	 * Writes the message and flushes the stream.
	 */
	public static void writeMessage(OutputStream out, Message m) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		write(dout, m);
		dout.flush();
	}

	private static void write(DataOutputStream out, Message m) throws IOException
	{
		out.writeInt(m.getType());
		out.writeInt(m.length());
		for (int i = 0; i < m.length(); i++)
		{
			Object o = m.get(i);
			if (o == null)
			{
				out.writeByte(TYPE_NULL);
				continue;
			}
			int type = m.getType(i);
			out.writeByte(type);
			switch (type)
			{
				case TYPE_STRING: writeString(out, (String) o); break;
				case TYPE_INT: out.writeInt((Integer) o); break;
				case TYPE_LONG: out.writeLong((Long) o); break;
				case TYPE_DOUBLE: out.writeDouble((Double) o); break;
				case TYPE_BOOLEAN: out.writeBoolean((Boolean) o); break;
				case TYPE_MESSAGE: write(out, (Message) o); break;
				default:
					if (o instanceof Message.ByteArrayRef)
					{
						Message.ByteArrayRef ref = (Message.ByteArrayRef) o;
						out.writeInt(ref.len);
						out.write(ref.array, ref.off, ref.len);
					}
					else
					{
						byte[] b = (byte[]) o;
						out.writeInt(b.length);
						out.write(b);
					}
			}
		}
		out.writeBoolean(m.callstack != null);
		if (m.callstack != null) writeString(out, m.callstack.toString());
	}

	private static void writeString(DataOutputStream out, String s) throws IOException
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		if (len < 0) throw new IOException("Bad data length " + len);
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	/**
	 * Reads one whole message; a stream that ends before it is complete throws EOFException.
	 */
	static Message readMessage(DataInputStream in) throws IOException
	{
		Message m = new Message(in.readInt());
		int length = in.readInt();
		for (int i = 0; i < length; i++)
		{
			int type = in.readByte();
			switch (type)
			{
				case TYPE_NULL: m.append((String) null); break;
				case TYPE_STRING: m.append(new String(readBytes(in), StandardCharsets.UTF_8)); break;
				case TYPE_INT: m.append(in.readInt()); break;
				case TYPE_LONG: m.append(in.readLong()); break;
				case TYPE_DOUBLE: m.append(in.readDouble()); break;
				case TYPE_BOOLEAN: m.append(in.readBoolean()); break;
				case TYPE_MESSAGE: m.append(readMessage(in)); break;
				case TYPE_DATA: m.append(readBytes(in)); break;
				default: throw new IOException("Unknown message field type " + type);
			}
		}
		if (in.readBoolean()) m.appendToCallStack(new String(readBytes(in), StandardCharsets.UTF_8));
		return m;
	}

	public static byte[] messageToBytes(Message m) throws IOException
	{
		OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
		writeMessage(bout, m);
		return bout.toByteArray();
	}

	public static Message bytesToMessage(byte[] b) throws IOException
	{
		return readMessage(new DataInputStream(new ByteArrayInputStream(b)));
	}
}
