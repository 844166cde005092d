package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA key checks.
 */
final class RSAKeyFactory
{
	private RSAKeyFactory()
	{
	}

	/**
	 * Returns the key as an RSA key, refusing keys of any other type.
	 */
	static RSAKey toRSAKey(Key key) throws InvalidKeyException
	{
		// A null key matches neither type and is refused, with "null" in the message.
		if (key instanceof RSAPrivateKey || key instanceof RSAPublicKey)
			return (RSAKey) key;
		throw new InvalidKeyException("An RSA key is required, not " + key);
	}
}
