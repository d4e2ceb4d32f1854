package com.syrorio.utils.message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.syrorio.utils.StreamUtils;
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
				case TYPE_STRING: StreamUtils.writeStringUTF8(out, (String) o); break;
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
						StreamUtils.writeBytes(out, (byte[]) o);
					}
			}
		}
		out.writeBoolean(m.callstack != null);
		if (m.callstack != null) StreamUtils.writeStringUTF8(out, m.callstack.toString());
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
				case TYPE_STRING: m.append(StreamUtils.readNStringUTF8(in, Integer.MAX_VALUE)); break;
				case TYPE_INT: m.append(in.readInt()); break;
				case TYPE_LONG: m.append(in.readLong()); break;
				case TYPE_DOUBLE: m.append(in.readDouble()); break;
				case TYPE_BOOLEAN: m.append(in.readBoolean()); break;
				case TYPE_MESSAGE: m.append(readMessage(in)); break;
				case TYPE_DATA: m.append(StreamUtils.readNBytes(in, Integer.MAX_VALUE)); break;
				default: throw new IOException("Unknown message field type " + type);
			}
		}
		if (in.readBoolean()) m.appendToCallStack(StreamUtils.readNStringUTF8(in, Integer.MAX_VALUE));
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
