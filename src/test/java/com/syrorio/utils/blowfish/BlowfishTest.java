/*
 * Checks Blowfish encryption two ways: WebServer.main encrypts one file into another that
 * BlowfishDecryptionStream turns back into the same bytes, and a message written by SecurityUtil
 * under one generated key cannot be read under another.
 */
package com.syrorio.utils.blowfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.syrorio.sdesktop.server.controller.WebServer;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlowfishTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 10000)
	public void webServerMainEncryptsAFileThatDecryptsBack() throws Exception {
		byte[] plain = new byte[5000];
		// 5000 bytes repeating 0 to 6, so plain text left in the output would be easy to find.
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i % 7);
		File in = tmp.newFile(), out = tmp.newFile();
		Files.write(in.toPath(), plain);
		WebServer.main(new String[] {in.getPath(), out.getPath()});
		byte[] enc = Files.readAllBytes(out.toPath());
		// ISO-8859-1 maps each byte to one char, so this searches the output for the first 64
		// plain bytes.
		assertFalse(new String(enc, "ISO-8859-1").contains(new String(plain, 0, 64, "ISO-8859-1")));
		// The key is a private static field of WebServer, read by reflection so decryption uses
		// the same key.
		Field key = WebServer.class.getDeclaredField("BLOWFISH_KEY");
		key.setAccessible(true);
		assertArrayEquals(plain, new BlowfishDecryptionStream(new FileInputStream(out), (String) key.get(null)).readAllBytes());
	}

	@Test(timeout = 10000)
	public void aMessageUnderAnotherKeyIsRefused() throws Exception {
		Blowfish mine = new Blowfish(), theirs = new Blowfish();
		mine.init(SecurityUtil.generateSymmetricKey());
		theirs.init(SecurityUtil.generateSymmetricKey());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		Message m = new Message(31000);
		m.append("s3cret");
		SecurityUtil.writeMessage(bout, m, theirs);
		try {
			// Reading under the wrong key must end in an IOException; fail runs only if the read
			// returns.
			SecurityUtil.readMessage(new ByteArrayInputStream(bout.toByteArray()), mine);
			fail("read under the wrong key");
		} catch (IOException expected) {
		}
	}
}
