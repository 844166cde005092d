/*
 * Builds and converts DSA keys. Private keys from PKCS#8 or DSAPrivateKeySpec input become this
 * package's DSAPrivateKey, while public keys and other key types go to the SUN provider's DSA
 * KeyFactory. The unqualified name DSAPrivateKey means the package class, so the interface of the
 * same name is written out in full.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * DSA key factory: builds this provider's DSAPrivateKey, and hands public keys to the platform's DSA key factory.
 */
public final class DSAKeyFactory extends KeyFactorySpi
{
	@Override
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		try
		{
			// Only these two spec types are handled; any other falls through to the exception
			// after the try. An InvalidKeyException from the key constructor is rethrown as
			// InvalidKeySpecException.
			if (keySpec instanceof PKCS8EncodedKeySpec)
				return new DSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			if (keySpec instanceof DSAPrivateKeySpec)
			{
				DSAPrivateKeySpec spec = (DSAPrivateKeySpec) keySpec;
				return new DSAPrivateKey(spec.getX(), spec.getP(), spec.getQ(), spec.getG());
			}
		}
		catch (InvalidKeyException e)
		{
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
		throw new InvalidKeySpecException("Unsupported key spec for a DSA private key: " + keySpec);
	}

	@Override
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		return platform().generatePublic(keySpec);
	}

	@Override
	protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException
	{
		if (key instanceof java.security.interfaces.DSAPrivateKey)
		{
			java.security.interfaces.DSAPrivateKey privateKey = (java.security.interfaces.DSAPrivateKey) key;
			// isAssignableFrom also matches supertypes: asking for KeySpec.class matches
			// PKCS8EncodedKeySpec here first, so the PKCS#8 form is returned.
			if (keySpec.isAssignableFrom(PKCS8EncodedKeySpec.class))
				return keySpec.cast(new PKCS8EncodedKeySpec(privateKey.getEncoded()));
			if (keySpec.isAssignableFrom(DSAPrivateKeySpec.class))
			{
				DSAParams params = privateKey.getParams();
				return keySpec.cast(new DSAPrivateKeySpec(privateKey.getX(), params.getP(), params.getQ(), params.getG()));
			}
			throw new InvalidKeySpecException("Unsupported key spec for a DSA private key: " + keySpec);
		}
		return platform().getKeySpec(key, keySpec);
	}

	@Override
	protected Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		// Keys already of this package's class are returned as they are; other DSA private keys
		// are rebuilt from X, P, Q and G.
		if (key instanceof DSAPrivateKey)
			return key;
		if (key instanceof java.security.interfaces.DSAPrivateKey)
		{
			java.security.interfaces.DSAPrivateKey privateKey = (java.security.interfaces.DSAPrivateKey) key;
			DSAParams params = privateKey.getParams();
			return new DSAPrivateKey(privateKey.getX(), params.getP(), params.getQ(), params.getG());
		}
		try
		{
			// platform() is called inside the try, so both a failed lookup and a failed
			// translation reach the caller as InvalidKeyException.
			return platform().translateKey(key);
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	private static KeyFactory platform() throws InvalidKeySpecException
	{
		try
		{
			// Looks up a new KeyFactory on each call.
			return KeyFactory.getInstance("DSA", "SUN");
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException e)
		{
			throw new InvalidKeySpecException(e.getMessage(), e);
		}
	}
}
