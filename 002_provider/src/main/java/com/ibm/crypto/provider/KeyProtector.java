package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

/**
 * Protects private keys of the key store with a password, as PKCS#8
 * EncryptedPrivateKeyInfo.
 */
final class KeyProtector
{
	private final char[] password;

	KeyProtector(char[] password)
	{
		if (password == null)
			throw new IllegalArgumentException("Password must not be null");
		// Cloned, so the caller may clear its own array after construction.
		this.password = password.clone();
	}

	/**
	 * Returns the DER encoding of the key encrypted under the password.
	 */
	byte[] protect(PrivateKey key) throws GeneralSecurityException, java.io.IOException
	{
		byte[] encoded = key.getEncoded();
		try
		{
			return new EncryptedPrivateKeyInfo(encoded, password).encode();
		}
		finally
		{
			// The plaintext encoding is zeroed whether or not encryption succeeds.
			Arrays.fill(encoded, (byte) 0);
		}
	}

	/**
	 * Decrypts the key with the password and rebuilds it with the key factory of its algorithm.
	 */
	Key recover(EncryptedPrivateKeyInfo encryptedKey) throws UnrecoverableKeyException, NoSuchAlgorithmException
	{
		byte[] encoded;
		String algorithm;
		try
		{
			encoded = encryptedKey.decrypt(password);
			algorithm = new PrivateKeyInfo(encoded).getAlgorithm();
		}
		catch (GeneralSecurityException | java.io.IOException e)
		{
			// A wrong password and a malformed structure both end here. Only the message is
			// carried, not the cause.
			throw new UnrecoverableKeyException("Cannot recover the key: " + e.getMessage());
		}
		try
		{
			// NoSuchAlgorithmException from the lookup is a GeneralSecurityException, so an
			// unknown algorithm also becomes UnrecoverableKeyException.
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
		}
		catch (GeneralSecurityException e)
		{
			throw new UnrecoverableKeyException("Cannot rebuild the key: " + e.getMessage());
		}
		finally
		{
			// Runs on success and failure, so the decrypted key bytes are zeroed before this call
			// returns.
			Arrays.fill(encoded, (byte) 0);
		}
	}
}
