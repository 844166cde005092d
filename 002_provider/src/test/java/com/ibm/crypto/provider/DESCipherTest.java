/*
 * Checks the provider's DES cipher against SunJCE. Text it encrypts must decrypt under SunJCE's
 * DES/ECB/PKCS5Padding, and an AES key, a DSA private key and a DSA public key must each wrap and
 * unwrap back to the same encoding. A second test wraps an AES key and expects unwrapping it as a
 * DSA private or public key to throw InvalidKeyException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DESCipherTest
{
	@Test
	void desEncryptsForThePlatformAndWrapsAndUnwrapsKeys() throws Exception
	{
		Provider provider = IBMJCE.getInstance();
		Security.addProvider(provider);
		// Rebuilding the key from its raw bytes gives both ciphers the same plain SecretKeySpec.
		SecretKey desKey = new SecretKeySpec(KeyGenerator.getInstance("DES", "SunJCE").generateKey().getEncoded(), "DES");
		byte[] message = "a message longer than one block".getBytes(StandardCharsets.UTF_8);
		Cipher des = Cipher.getInstance("DES", provider);
		des.init(Cipher.ENCRYPT_MODE, desKey);
		// Decrypting with an explicit ECB/PKCS5Padding shows that the provider's bare "DES" uses
		// that mode and padding. The 31-byte message spans several 8-byte blocks.
		Cipher platform = Cipher.getInstance("DES/ECB/PKCS5Padding", "SunJCE");
		platform.init(Cipher.DECRYPT_MODE, desKey);
		assertArrayEquals(message, platform.doFinal(des.doFinal(message)));

		KeyPair dsa = KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair();
		Key[] keys = { KeyGenerator.getInstance("AES", "SunJCE").generateKey(), dsa.getPrivate(), dsa.getPublic() };
		int[] types = { Cipher.SECRET_KEY, Cipher.PRIVATE_KEY, Cipher.PUBLIC_KEY };
		for (int i = 0; i < keys.length; i++)
		{
			// The cipher is reinitialised before every wrap and every unwrap, because each init
			// fixes one mode.
			des.init(Cipher.WRAP_MODE, desKey);
			byte[] wrapped = des.wrap(keys[i]);
			des.init(Cipher.UNWRAP_MODE, desKey);
			// unwrap gets the algorithm and key type of each key, so types[i] must stay aligned
			// with keys[i].
			assertArrayEquals(keys[i].getEncoded(), des.unwrap(wrapped, keys[i].getAlgorithm(), types[i]).getEncoded());
		}
	}

	@Test
	void unwrappingBytesThatAreNoPublicOrPrivateKeyFails() throws Exception
	{
		Provider provider = IBMJCE.getInstance();
		Security.addProvider(provider);
		SecretKey desKey = new SecretKeySpec(KeyGenerator.getInstance("DES", "SunJCE").generateKey().getEncoded(), "DES");
		Cipher des = Cipher.getInstance("DES", provider);
		des.init(Cipher.WRAP_MODE, desKey);
		byte[] wrapped = des.wrap(KeyGenerator.getInstance("AES", "SunJCE").generateKey());
		des.init(Cipher.UNWRAP_MODE, desKey);
		// Wrapped AES key bytes are not a DSA key encoding, so both private and public unwrapping
		// must fail.
		assertThrows(InvalidKeyException.class, () -> des.unwrap(wrapped, "DSA", Cipher.PRIVATE_KEY));
		assertThrows(InvalidKeyException.class, () -> des.unwrap(wrapped, "DSA", Cipher.PUBLIC_KEY));
	}
}
