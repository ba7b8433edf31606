/*
 * Wraps two RSA ciphers with PKCS#1 padding. One encrypts with an X.509-encoded public key and the
 * other decrypts with a PKCS#8-encoded private key. Keys come from files or byte arrays, and each
 * load replaces the key and re-initializes its cipher. Either cipher may be left without a key.
 * Encryption and decryption each lock their own cipher, and errors inside the cipher come back as
 * null rather than as exceptions.
 */
package com.taldafen.client.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSACrypter {
	private static Charset CHARSET_UTF8 = Charset.forName("UTF-8");
	private PrivateKey privateKey = null;
	private PublicKey publicKey = null;
	private Cipher encrypter = null;
	private Cipher decrypter = null;
	/**
	 * Set only when a public key is loaded, so it reports readiness to encrypt, not to decrypt.
	 */
	private boolean initialized = false;

	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * If the algorithm or padding is unavailable, the ciphers stay null and the error is only
	 * printed.
	 */
	public RSACrypter() {
		try {
			encrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			decrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns decrypted bytes back into text as UTF-8, the same charset encrypt(String) uses.
	 */
	public static String decode(byte buffer[]) {
		return new String(buffer, CHARSET_UTF8);

	}

	/**
	 * Either path may be null to skip that key; the private key is loaded first.
	 */
	public RSACrypter(final String publicKeyFile, final String privateKeyFile)
			throws InvalidKeyException, InvalidKeySpecException,
			NoSuchAlgorithmException {
		this();
		if (privateKeyFile != null)
			loadPrivateKey(privateKeyFile);
		if (publicKeyFile != null)
			loadPublicKey(publicKeyFile);
	}

	public byte[] encrypt(final String string) {
		return encrypt(string.getBytes(CHARSET_UTF8));
	}

	/**
	 * doFinal resets the cipher, so it is ready for the next call. Input longer than the modulus
	 * length minus 11 bytes (245 for a 2048-bit key) fails with IllegalBlockSizeException and
	 * yields null.
	 */
	public byte[] encrypt(final byte[] bytesToEncrypt) {
		synchronized (encrypter) {
			try {
				return encrypter.doFinal(bytesToEncrypt);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Treats the string's UTF-8 bytes as the ciphertext.
	 */
	public byte[] decrypt(final String string) {
		return decrypt(string.getBytes(CHARSET_UTF8));
	}

	public byte[] decrypt(final byte[] bytesToDecrypt) {
		synchronized (decrypter) {
			try {
				return decrypter.doFinal(bytesToDecrypt);
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();
			} catch (BadPaddingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private static byte[] loadKey(final String keyLocation) throws InvalidKeySpecException {
		byte[] bytes = null;

		File file = new File(keyLocation);
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(file));

			// Reads the whole file into one array sized from its length. A file that cannot be
			// read fails the key load with its cause.
			bytes = new byte[(int) file.length()];
			dis.readFully(bytes);

			dis.close();
		} catch (IOException e) {
			throw new InvalidKeySpecException("cannot read " + keyLocation, e);
		}
		return bytes;
	}

	public void loadPrivateKey(final String location)
			throws InvalidKeyException, InvalidKeySpecException,
			NoSuchAlgorithmException {
		final byte[] bytes = loadKey(location);
		loadPrivateKey(bytes);
	}

	public void loadPrivateKey(final byte[] bytes)
			throws InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidKeyException {
		final PKCS8EncodedKeySpec encodedPrivateKey = new PKCS8EncodedKeySpec(
				bytes);

		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		privateKey = keyFactory.generatePrivate(encodedPrivateKey);
		// Cipher.PRIVATE_KEY shares its value with DECRYPT_MODE, so this puts decrypter in decrypt
		// mode.
		decrypter.init(Cipher.PRIVATE_KEY, privateKey);

	}

	public void loadPublicKey(final String location)
			throws InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidKeyException {
		byte[] bytes = loadKey(location);
		loadPublicKey(bytes);
	}

	public void loadPublicKey(final byte[] bytes)
			throws InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidKeyException {

		final X509EncodedKeySpec encodedPublicKey = new X509EncodedKeySpec(
				bytes);
		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		publicKey = keyFactory.generatePublic(encodedPublicKey);
		// Cipher.PUBLIC_KEY shares its value with ENCRYPT_MODE, so encrypter is set to encrypt.
		encrypter.init(Cipher.PUBLIC_KEY, publicKey);
		initialized = true;
	}
}
