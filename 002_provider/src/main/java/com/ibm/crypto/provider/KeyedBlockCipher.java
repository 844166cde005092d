package com.ibm.crypto.provider;

/**
 * A block cipher keyed with one of a fixed set of key sizes.
 */
interface KeyedBlockCipher
{
	/** The AES key sizes in bytes. */
	int[] AES_KEYSIZES = { 16, 24, 32 };
}
