package com.syrorio.utils.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts small blocks (keys) with an RSA public key, handed on to the JDK's RSA cipher with
 * PKCS#1 padding; the holder of the private key decrypts them.
 */
public class RSAEncryptor
{
	public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	private PublicKey key;

	public RSAEncryptor(BigInteger modulus, BigInteger exponent) throws GeneralSecurityException
	{
		key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance(TRANSFORMATION);
		c.init(Cipher.ENCRYPT_MODE, key);
		return c.doFinal(data);
	}
}
