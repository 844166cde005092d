/*
 * Runs raw RSA. Each rsa overload passes the modulus and one exponent to crypt, which treats the
 * message as an unsigned big-endian number below the modulus. crypt returns input^exponent mod
 * modulus in exactly getByteLength bytes.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.BadPaddingException;

/**
 * The raw RSA operation: input^exponent mod modulus, as big-endian byte arrays of the modulus length.
 */
final class RSACore
{
	private RSACore()
	{
	}

	static int getByteLength(RSAKey key)
	{
		return (key.getModulus().bitLength() + 7) / 8;
	}

	static byte[] rsa(byte[] msg, RSAPrivateKey key) throws BadPaddingException
	{
		return crypt(msg, key.getModulus(), key.getPrivateExponent());
	}

	static byte[] rsa(byte[] msg, RSAPublicKey key) throws BadPaddingException
	{
		return crypt(msg, key.getModulus(), key.getPublicExponent());
	}

	private static byte[] crypt(byte[] msg, BigInteger modulus, BigInteger exponent) throws BadPaddingException
	{
		BigInteger m = new BigInteger(1, msg);
		if (m.compareTo(modulus) >= 0)
			throw new BadPaddingException("Message is larger than the modulus");
		byte[] result = m.modPow(exponent, modulus).toByteArray();
		int length = (modulus.bitLength() + 7) / 8;
		byte[] out = new byte[length];
		int copy = Math.min(result.length, length);
		// toByteArray can add a leading sign byte or return fewer bytes than needed. Copying only
		// its last bytes, right-aligned, drops the first case and zero-pads the second; for
		// example, a 2-byte result fills the last 2 of 256 bytes.
		System.arraycopy(result, result.length - copy, out, length - copy, copy);
		return out;
	}
}
