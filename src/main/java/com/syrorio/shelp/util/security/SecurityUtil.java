/*
 * Static helpers used on both ends of a link. getRSAEncryptor rebuilds a peer's public key from
 * hex, and generateSymmetricKey makes a 128-bit Blowfish key. writeMessage and readMessage are
 * inverses over a stream, provided both ends hold the same Blowfish key.
 */
package com.syrorio.shelp.util.security;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.rsa.RSAEncryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.KeyGenerator;

/**
 * Key exchange and encrypted messages. A public key travels as two hex strings, the RSA modulus
 * and the public exponent. A message travels as one length-framed block: its bytes
 * (MessageUtils' form) encrypted by Blowfish.encryptSecure with a random IV.
 */
public class SecurityUtil {

	/** Largest encrypted message readMessage accepts. */
	public static final int MAX_MESSAGE_BYTES = 20000000;

	public static RSAEncryptor getRSAEncryptor(String[] pub) throws GeneralSecurityException {
		// pub[0] is the modulus and pub[1] the exponent, both parsed as base 16; text that is not
		// hex throws NumberFormatException.
		return new RSAEncryptor(new BigInteger(pub[0], 16), new BigInteger(pub[1], 16));
	}

	public static byte[] generateSymmetricKey() throws GeneralSecurityException {
		KeyGenerator gen = KeyGenerator.getInstance("Blowfish");
		gen.init(128);
		return gen.generateKey().getEncoded();
	}

	public static void writeMessage(OutputStream out, Message m, Blowfish bfish) throws IOException {
		byte[] dat = MessageUtils.messageToBytes(m);
		StreamUtils.writeBytes(out, bfish.encryptSecure(dat, 0, dat.length, true));
		// Flushing sends the block at once rather than leaving it in a buffer.
		out.flush();
	}

	public static Message readMessage(InputStream in, Blowfish bfish) throws IOException {
		byte[] enc = StreamUtils.readNBytes(in, MAX_MESSAGE_BYTES);
		return MessageUtils.bytesToMessage(bfish.decryptSecure(enc, 0, true));
	}
}
