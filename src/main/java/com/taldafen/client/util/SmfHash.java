/*
 * Hashes a password salted with the username by appending the username and taking SHA-1, returned
 * as 40 lowercase hex characters.
 */
package com.taldafen.client.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmfHash {

	private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
	private static final MessageDigest DIGEST_SHA1;

	static {
		try {
			DIGEST_SHA1 = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static final String hash(String password, String username) {
		return sha1(password.concat(username));
	}

	public static String sha1(String input) {
		byte[] in = input.getBytes(CHARSET_UTF8);
		byte[] ret;
		// The single shared digest is not thread-safe, so each call locks it and resets it first.
		synchronized (DIGEST_SHA1) {
			DIGEST_SHA1.reset();
			ret = DIGEST_SHA1.digest(in);
		}
		BigInteger bi = new BigInteger(1, ret);
		String hashed = bi.toString(16).toLowerCase();

		// BigInteger drops leading zero digits, so a digest starting with byte 0x0a gives 39
		// characters and gets one '0' back.
		while (hashed.length() < 40) {
			hashed = '0' + hashed;
		}
		return hashed;
	}
}
