/*
 * Serves the secret key factory for password keys. engineGenerateSecret wraps a PKCS5KeySpec in a
 * new PKCS5Key. engineTranslateKey hands back any PKCS5Key unchanged, and engineGetKeySpec always
 * throws, so no spec is ever read back out of a key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Makes password keys (PKCS5Key) from a PKCS5KeySpec.
 */
public final class PKCS5KeyFactory extends SecretKeyFactorySpi
{
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException
	{
		// Any other spec type fails here before a key is built, and so does a null spec, because
		// instanceof is false for null.
		if (!(keySpec instanceof PKCS5KeySpec))
			throw new InvalidKeySpecException("A PKCS5KeySpec is required");
		return new PKCS5Key((PKCS5KeySpec) keySpec);
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException
	{
		throw new InvalidKeySpecException("The password of a PKCS5Key cannot be recovered");
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException
	{
		if (!(key instanceof PKCS5Key))
			throw new InvalidKeyException("Only a PKCS5Key can be translated");
		return key;
	}
}
