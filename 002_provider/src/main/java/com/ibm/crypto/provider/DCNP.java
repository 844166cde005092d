/*
 * Exposes a CipherSpi that forwards nearly every operation to one DESCipher built in the
 * constructor from two entries of its own strings table. Mode, padding, init, update, final, wrap
 * and unwrap calls reach the delegate unchanged. DCNP therefore keeps no state beyond that
 * reference. The usual CipherSpi call order, init before update and doFinal, is left to DESCipher
 * to enforce. The block size is the only answer DCNP computes itself.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP extends CipherSpi {

	public DCNP() {
		try {
			// The delegate is configured here, and later engineSetMode and engineSetPadding calls
			// go to this same instance and can change that configuration.
			cipher = new DESCipher(strings[1],strings[0]);
		}
		catch (Exception ae) {
			ae.printStackTrace();
		}
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		cipher.engineSetMode(mode);
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		cipher.engineSetPadding(padding);
	}

	/**
	 * Returns a fixed 8 bytes, the DES block length, without asking the delegate.
	 */
	protected int engineGetBlockSize() {
		return 8;
	}

	protected int engineGetOutputSize(int inputLen) {
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		return cipher.engineGetParameters();
	}

	/**
	 * The three engineInit overloads differ only in how parameters arrive: none, a spec, or an
	 * AlgorithmParameters object. Each passes its arguments straight through, so DESCipher
	 * performs all key and parameter checks.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		cipher.engineInit(opmode, key, random);

	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit(opmode, key, params, random);
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		cipher.engineInit(opmode, key, params, random);
	}

	/**
	 * Update and doFinal return whatever the delegate produces. The output-array forms report the
	 * byte count written at outputOffset and pass on the delegate's ShortBufferException when
	 * output is too small.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return cipher.engineGetKeySize(key);
	}

	/**
	 * Wrap and unwrap also go to DESCipher, which decides how the wrapped key's type and algorithm
	 * are interpreted.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		return cipher.engineWrap(key);
	}

	protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		return cipher.engineUnwrap(wrappedKey, wrappedKeyAlgorithm,
				wrappedKeyType);
	}

	/**
	 * The only instance state, shared by every engine method and assigned only in the constructor.
	 */
	private DESCipher cipher;

	private static final String[] strings = new String[2];

	static {
		// each entry is stored XOR-masked with a repeating five-value key
		String[] masked = { "", "" };
		int[] mask = { 4, 92, 79, 113, 12 };
		for (int n = 0; n < masked.length; n++) {
			char[] charArray = masked[n].toCharArray();
			for (int i = 0, length = charArray.length; i < length; i++) {
				charArray[i] ^= mask[i % 5];
			}
			strings[n] = new String(charArray).intern();
		}
	}

}
