package com.ibm.crypto.provider;

/**
 * Generates random 16-byte AES keys.
 */
public final class AESKeyGenerator extends RandomKeyGenerator
{
	public AESKeyGenerator()
	{
		// 16 bytes is a 128-bit key, the smallest of the AES sizes in KeyedBlockCipher.
		super("AES", 16);
	}
}
