package com.syrorio.utils.blowfish;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish with the key given to init, handed on to the JDK's "Blowfish" cipher (CBC, PKCS5
 * padding). The secure form starts with a random 8-byte IV, so equal data never encrypts alike.
 */
public class Blowfish
{
	static final String TRANSFORMATION = "Blowfish/CBC/PKCS5Padding";
	static final int IV_LENGTH = 8;
	static final SecureRandom RANDOM = new SecureRandom();

	private byte[] key;

	public void init(byte[] key)
	{
		this.key = key.clone();
	}

	/**
	 * Encrypts len bytes from off. With randomIV the output starts with a fresh random IV; without,
	 * the IV is all zeroes and not written.
	 */
	public byte[] encryptSecure(byte[] data, int off, int len, boolean randomIV) throws IOException
	{
		byte[] iv = new byte[IV_LENGTH];
		if (randomIV) RANDOM.nextBytes(iv);
		byte[] enc = doFinal(cipher(Cipher.ENCRYPT_MODE, key, iv), data, off, len);
		if (!randomIV) return enc;
		byte[] out = new byte[IV_LENGTH + enc.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
		return out;
	}

	/**
	 * Decrypts data from off to its end, as written by encryptSecure with the same randomIV. A wrong
	 * key or damaged data is an IOException.
	 */
	public byte[] decryptSecure(byte[] data, int off, boolean randomIV) throws IOException
	{
		byte[] iv = new byte[IV_LENGTH];
		if (randomIV)
		{
			if (data.length - off < IV_LENGTH) throw new IOException("Encrypted data too short");
			System.arraycopy(data, off, iv, 0, IV_LENGTH);
			off += IV_LENGTH;
		}
		return doFinal(cipher(Cipher.DECRYPT_MODE, key, iv), data, off, data.length - off);
	}

	private static byte[] doFinal(Cipher c, byte[] data, int off, int len) throws IOException
	{
		try
		{
			return c.doFinal(data, off, len);
		}
		catch (GeneralSecurityException x)
		{
			throw new IOException("Blowfish: " + x.getMessage(), x);
		}
	}

	static Cipher cipher(int mode, byte[] key, byte[] iv) throws IOException
	{
		try
		{
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(mode, new SecretKeySpec(key, "Blowfish"), new IvParameterSpec(iv));
			return c;
		}
		catch (GeneralSecurityException x)
		{
			throw new IOException("Blowfish: " + x.getMessage(), x);
		}
	}

	/**
	 * For BlowfishEncryptionStream: writes a random IV to out and returns the cipher that follows it.
	 */
	static Cipher startEncryption(OutputStream out, String key) throws IOException
	{
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		out.write(iv);
		return cipher(Cipher.ENCRYPT_MODE, key.getBytes(StandardCharsets.UTF_8), iv);
	}

	/**
	 * For BlowfishDecryptionStream: reads the IV from in and returns the cipher for the rest.
	 */
	static Cipher startDecryption(InputStream in, String key) throws IOException
	{
		byte[] iv = new byte[IV_LENGTH];
		new DataInputStream(in).readFully(iv);
		return cipher(Cipher.DECRYPT_MODE, key.getBytes(StandardCharsets.UTF_8), iv);
	}
}
