package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

/**
 * Encrypts everything written to it with Blowfish and the given key: a random IV, then the data.
 * close() writes the last padded block and closes the stream beneath.
 */
public class BlowfishEncryptionStream extends CipherOutputStream
{
	public BlowfishEncryptionStream(OutputStream out, String key) throws IOException
	{
		super(out, Blowfish.startEncryption(out, key));
	}
}
