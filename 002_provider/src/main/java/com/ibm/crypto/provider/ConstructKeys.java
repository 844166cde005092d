/*
 * Turns encoded key bytes back into Key objects: public keys from X.509 encoding, private keys
 * from PKCS#8 encoding, and secret keys by pairing the raw bytes with an algorithm name. getKey
 * picks one of the three paths from a Cipher key-type constant. The public and private paths first
 * ask the IBMJCE provider instance for a KeyFactory. If that provider lacks the algorithm, they
 * fall back to any installed provider that supports it.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys{

	ConstructKeys() {
	}

	/**
	 * Parses the bytes with the algorithm's KeyFactory. A malformed encoding from either provider
	 * attempt surfaces as an InvalidKeyException that wraps the InvalidKeySpecException.
	 */
	static final PublicKey generatePublicKey(byte keyBytes[], String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException {

		PublicKey publicKey = null;
		try {
			KeyFactory kf = KeyFactory.getInstance(algorithm, IBMJCE.getInstance());
			X509EncodedKeySpec ks = new X509EncodedKeySpec(keyBytes);
			publicKey = kf.generatePublic(ks);
		}
		catch (NoSuchAlgorithmException ex) {
			try {
				// This lookup names no provider and is reached only when the IBMJCE instance has
				// no KeyFactory for the algorithm.
				KeyFactory kf = KeyFactory.getInstance(algorithm);
				X509EncodedKeySpec ks = new X509EncodedKeySpec(keyBytes);
				publicKey = kf.generatePublic(ks);
			}
			catch (NoSuchAlgorithmException ae) {
				// Both lookups failed, so the message puts the algorithm name between entries 1
				// and 0 of the strings table.
				throw new NoSuchAlgorithmException(strings[1] + algorithm
						+ strings[0]);
			}
			catch (InvalidKeySpecException ie) {
				throw new InvalidKeyException(ie);
			}
		}
		catch (InvalidKeySpecException ie) {
			throw new InvalidKeyException(ie);
		}
		return publicKey;
	}

	/**
	 * Uses the same two-step provider lookup as generatePublicKey, but parses PKCS#8 bytes and
	 * builds its failure message from entries 2 and 3.
	 */
	static final PrivateKey generatePrivateKey(byte keyBytes[], String algorithm)
			throws InvalidKeyException, NoSuchAlgorithmException {
		PrivateKey privateKey = null;
		try {
			KeyFactory kf = KeyFactory
					.getInstance(algorithm, IBMJCE.getInstance());
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(keyBytes);
			privateKey = kf.generatePrivate(ks);
		}
		catch (NoSuchAlgorithmException ex) {
			try {
				KeyFactory kf = KeyFactory.getInstance(algorithm);
				PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(keyBytes);
				privateKey = kf.generatePrivate(ks);
			}
			catch (NoSuchAlgorithmException ae) {
				throw new NoSuchAlgorithmException(strings[2] + algorithm
						+ strings[3]);
			}
			catch (InvalidKeySpecException ie) {
				throw new InvalidKeyException(ie);
			}
		}
		catch (InvalidKeySpecException ie) {
			throw new InvalidKeyException(ie);
		}
		return privateKey;
	}

	
	static final SecretKey createSecretKey(final byte keyBytes[],
			final String algorithm) {
		return new SecretKeySpec(keyBytes, algorithm);
	}

	static final Key getKey(final byte keyBytes[], final String algorithm,
			final int keyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Key key = null;
		// A keyType other than the three Cipher constants matches no case, so null is returned and
		// nothing is thrown.
		switch (keyType) {
			case Cipher.PUBLIC_KEY:
				key = generatePublicKey(keyBytes, algorithm);
				break;
			case Cipher.PRIVATE_KEY:
				key = generatePrivateKey(keyBytes, algorithm);
				break;
			case Cipher.SECRET_KEY:
				key = createSecretKey(keyBytes, algorithm);
				break;
		}
		return key;
	}

	/**
	 * Holds the message fragments, filled once by the static block below; the index order matters
	 * to both exception messages.
	 */
	private static final String[] strings = new String[4];

	static {
		// each entry is stored XOR-masked with a repeating five-value key
		String[] masked = { "", "", "", "" };
		int[] mask = { 80, 27, 29, 110, 49 };
		for (int n = 0; n < masked.length; n++) {
			char[] charArray = masked[n].toCharArray();
			for (int i = 0, length = charArray.length; i < length; i++) {
				charArray[i] ^= mask[i % 5];
			}
			strings[n] = new String(charArray).intern();
		}
	}

}
