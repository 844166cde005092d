package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.IllegalBlockSizeException;

/**
 * A block cipher engine: keyed once, then encrypts or decrypts one block at a time.
 */
abstract class AbstractCipherCore
{
	abstract int getBlockSize();

	abstract void init(Key key) throws InvalidKeyException;

	abstract void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException;

	abstract void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException;

	abstract void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException;

	/**
	 * Prepares the key schedule for one direction; engines whose schedule serves both need nothing here.
	 */
	void initKey(boolean doEncrypt)
	{
	}
}
