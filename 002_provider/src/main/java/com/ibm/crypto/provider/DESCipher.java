/*
 * Forwards every cipher operation to a platform DES Cipher from the SunJCE provider. It keeps the
 * current mode and padding so that changing one rebuilds the Cipher with the other unchanged.
 * Replacing the mode or padding yields an uninitialized Cipher, so one of the engineInit methods
 * must run again before update, doFinal, wrap or unwrap. Wrap and unwrap reuse the same Cipher,
 * initialized for encryption or decryption.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * DES in the given mode and padding, computed by the platform's DES cipher;
 * unwrapped keys are rebuilt by ConstructKeys.
 */
final class DESCipher
{
	private String mode;
	private String padding;
	private Cipher cipher;

	DESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		cipher = create(mode, padding);
		this.mode = mode;
		this.padding = padding;
	}

	private static Cipher create(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		try
		{
			// The transformation is built as "DES/mode/padding", for example DES/CBC/PKCS5Padding.
			// A missing SunJCE provider is reported as NoSuchAlgorithmException, so callers see
			// only the two declared exceptions.
			return Cipher.getInstance("DES/" + mode + "/" + padding, "SunJCE");
		}
		catch (NoSuchProviderException e)
		{
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		try
		{
			// create throws before any assignment, so a rejected mode leaves the previous Cipher
			// and mode in place. A padding that is rejected together with the new mode is reported
			// as NoSuchAlgorithmException.
			cipher = create(mode, padding);
			this.mode = mode;
		}
		catch (NoSuchPaddingException e)
		{
			throw new NoSuchAlgorithmException(e.getMessage(), e);
		}
	}

	void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		try
		{
			// Same order as engineSetMode: on failure the previous Cipher and padding stay, and an
			// algorithm error is reported as NoSuchPaddingException.
			cipher = create(mode, padding);
			this.padding = padding;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new NoSuchPaddingException(e.getMessage());
		}
	}

	int engineGetOutputSize(int inputLen)
	{
		return cipher.getOutputSize(inputLen);
	}

	byte[] engineGetIV()
	{
		return cipher.getIV();
	}

	AlgorithmParameters engineGetParameters()
	{
		return cipher.getParameters();
	}

	void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		cipher.init(platformMode(opmode), key, random);
	}

	void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.init(platformMode(opmode), key, params, random);
	}

	void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		cipher.init(platformMode(opmode), key, params, random);
	}

	// wrap and unwrap run doFinal on the platform cipher, which must encrypt or decrypt
	private static int platformMode(int opmode)
	{
		return opmode == Cipher.WRAP_MODE ? Cipher.ENCRYPT_MODE : opmode == Cipher.UNWRAP_MODE ? Cipher.DECRYPT_MODE : opmode;
	}

	byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		return cipher.update(input, inputOffset, inputLen);
	}

	int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException
	{
		return cipher.update(input, inputOffset, inputLen, output, outputOffset);
	}

	byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.doFinal(input, inputOffset, inputLen);
	}

	int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
	{
		return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

	int engineGetKeySize(Key key) throws InvalidKeyException
	{
		// Returns 56 for any key without inspecting it.
		return 56;
	}

	byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		// The key's encoding is what gets encrypted, so a key without an encoding cannot be
		// wrapped.
		byte[] encoded = key.getEncoded();
		if (encoded == null)
			throw new InvalidKeyException("The key has no encoding");
		try
		{
			// doFinal returns the Cipher to its initialized state, so the same instance can wrap
			// again. A padding failure is reported as InvalidKeyException.
			return cipher.doFinal(encoded);
		}
		catch (BadPaddingException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}

	Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException
	{
		try
		{
			// The wrapped bytes are decrypted first and then passed, with the requested algorithm
			// and key type, to ConstructKeys.getKey. A decryption failure becomes
			// InvalidKeyException.
			return ConstructKeys.getKey(cipher.doFinal(wrappedKey), wrappedKeyAlgorithm, wrappedKeyType);
		}
		catch (IllegalBlockSizeException | BadPaddingException e)
		{
			throw new InvalidKeyException(e.getMessage(), e);
		}
	}
}
