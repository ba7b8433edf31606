/*
 * Round-trips a string through RSACrypter with keys given as encoded bytes. A crypter holding
 * another pair's private key must return null on decrypt, and an oversized block must return null
 * on encrypt.
 */
package com.taldafen.client.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class RSACrypterTest {

	/**
	 * Each call makes a fresh 1024-bit pair, so a and b never share keys.
	 */
	private static KeyPair pair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	@Test
	void roundTripsWithDerKeysAndRefusesAnotherPair() throws Exception {
		KeyPair a = pair(), b = pair();
		RSACrypter crypter = new RSACrypter();
		assertFalse(crypter.isInitialized());
		// getEncoded yields X.509 DER for the public key and PKCS#8 DER for the private key.
		crypter.loadPublicKey(a.getPublic().getEncoded());
		crypter.loadPrivateKey(a.getPrivate().getEncoded());
		// Only after both keys are loaded does isInitialized report true here.
		assertTrue(crypter.isInitialized());
		byte[] block = crypter.encrypt("login block");
		assertArrayEquals("login block".getBytes(StandardCharsets.UTF_8), crypter.decrypt(block));

		RSACrypter other = new RSACrypter();
		other.loadPrivateKey(b.getPrivate().getEncoded());
		assertNull(other.decrypt(block));
		// A 1024-bit key is 128 bytes and PKCS#1 padding takes 11: 128 - 11 = 117, so 118 bytes is
		// refused.
		assertNull(crypter.encrypt(new byte[118]), "1024-bit PKCS#1 holds at most 117 bytes");
	}
}
