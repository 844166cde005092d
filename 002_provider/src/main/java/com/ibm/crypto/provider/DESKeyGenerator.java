/*
 * Produces DES keys from 8 random bytes wrapped in DESKey. It draws on the random source given to
 * engineInit or, when none was given, on the shared one from JCAUtil.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Generates DES keys: 8 random bytes with odd parity.
 */
public final class DESKeyGenerator extends KeyGeneratorSpi
{
	private SecureRandom random = null;

	@Override
	protected void engineInit(SecureRandom random)
	{
		this.random = random;
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException("DES key generation does not take parameters");
	}

	@Override
	protected void engineInit(int keysize, SecureRandom random)
	{
		// Only a size of 56 is accepted; any other value throws before the random source is
		// stored.
		if (keysize != 56)
			throw new java.security.InvalidParameterException("DES keys are 56 bits long");
		engineInit(random);
	}

	@Override
	protected SecretKey engineGenerateKey()
	{
		if (random == null)
			random = JCAUtil.getSecureRandom();
		byte[] key = new byte[8];
		random.nextBytes(key);
		try
		{
			return new DESKey(key);
		}
		catch (InvalidKeyException e)
		{
			// DESKey's constructor declares InvalidKeyException, which this method cannot throw,
			// so it becomes a ProviderException.
			throw new ProviderException(e);
		}
	}

	/**
	 * Sets the low bit of each of the 8 key bytes from offset so that each byte has odd parity.
	 */
	static void setParityBit(byte[] key, int offset)
	{
		for (int i = offset; i < offset + 8; i++)
		{
			// The low bit is cleared, then set when the other seven bits hold an even number of
			// ones: 0x00 becomes 0x01, and 0x03 becomes 0x02. The array must hold offset + 8
			// bytes.
			int b = key[i] & 0xfe;
			key[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
		}
	}
}
