package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Reads back what a BlowfishEncryptionStream with the same key wrote. The IV is read when the
 * stream is made.
 */
public class BlowfishDecryptionStream extends CipherInputStream
{
	public BlowfishDecryptionStream(InputStream in, String key) throws IOException
	{
		super(in, Blowfish.startDecryption(in, key));
	}
}
