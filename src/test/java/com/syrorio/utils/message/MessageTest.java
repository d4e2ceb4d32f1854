/*
 * Writes one Message holding every kind of field through MessageWriter and reads it back with
 * MessageReader, then repeats the round trip through MessageUtils byte conversion. It also checks
 * that a stream cut short is refused rather than read as a partial message.
 */
package com.syrorio.utils.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MessageTest
{
	@Test(timeout = 10000)
	public void everyFieldTypeSurvivesWriterAndReader() throws IOException
	{
		Message sub = new Message(9);
		sub.append("inner");
		Message m = new Message(12345);
		m.append("text \u00e9");
		m.append((String) null);
		m.append(-7);
		m.append(1L << 40);
		m.append(2.5);
		m.append(true);
		m.append(sub);
		m.append(new byte[] {1, 2, 3});
		// Only 2 bytes from offset 1 are referenced here, which is {8, 7}.
		m.appendRef_WARNING_NO_GETS(new byte[] {9, 8, 7, 6}, 1, 2);
		m.appendToCallStack("called from here");

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		new MessageWriter(bout).write(m);
		Message back = new MessageReader(new ByteArrayInputStream(bout.toByteArray())).read();

		Message expected = new Message(m);
		// The read-back message holds the referenced bytes as a plain array in field 8, so the
		// expected copy gets the same {8, 7} there.
		expected.set(8, new byte[] {8, 7});
		assertEquals(expected, back);
		assertNull(back.get(1));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) back.get(7));
		assertArrayEquals(new byte[] {8, 7}, (byte[]) back.get(8));
		assertEquals("inner", ((Message) back.get(6)).getAsString(0));

		byte[] all = MessageUtils.messageToBytes(m);
		assertEquals(expected, MessageUtils.bytesToMessage(all));
		try
		{
			// Dropping the last 3 bytes must make read() throw an IOException, not return a
			// shorter message.
			new MessageReader(new ByteArrayInputStream(Arrays.copyOf(all, all.length - 3))).read();
			fail("a truncated message must not be read");
		}
		catch (IOException expectedEnd)
		{
		}
	}
}
