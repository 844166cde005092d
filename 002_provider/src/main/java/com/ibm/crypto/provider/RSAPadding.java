/*
 * Pads and unpads PKCS#1 v1.5 block type 1 blocks of one fixed size set at getInstance, which
 * accepts only type 1 and sizes of at least 11. pad writes 00 01, FF filler, a 00 separator and
 * then the data. unpad checks that layout and returns the bytes after the separator.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import javax.crypto.BadPaddingException;

/**
 * PKCS#1 v1.5 padding of block type 1 (signatures): 00 01 FF..FF 00 data.
 */
final class RSAPadding
{
	static final int PAD_BLOCKTYPE_1 = 1;

	/**
	 * The 11 bytes are two header bytes, at least eight FF bytes and the separator.
	 */
	private static final int MIN_PADDING = 11;

	private final int paddedSize;

	private RSAPadding(int paddedSize)
	{
		this.paddedSize = paddedSize;
	}

	static RSAPadding getInstance(int type, int paddedSize) throws InvalidAlgorithmParameterException
	{
		if (type != PAD_BLOCKTYPE_1)
			throw new InvalidAlgorithmParameterException("Unsupported padding type " + type);
		if (paddedSize < MIN_PADDING)
			throw new InvalidAlgorithmParameterException("Padded size must be at least " + MIN_PADDING);
		return new RSAPadding(paddedSize);
	}

	byte[] pad(byte[] data) throws BadPaddingException
	{
		if (data.length > paddedSize - MIN_PADDING)
			throw new BadPaddingException("Data must not be longer than " + (paddedSize - MIN_PADDING) + " bytes");
		byte[] padded = new byte[paddedSize];
		padded[1] = PAD_BLOCKTYPE_1;
		// For a 128-byte block and 20 data bytes, separator is 107. FF fills indices 2 to 106,
		// index 107 stays zero, and the data takes 108 to 127.
		int separator = paddedSize - data.length - 1;
		Arrays.fill(padded, 2, separator, (byte) 0xff);
		System.arraycopy(data, 0, padded, separator + 1, data.length);
		return padded;
	}

	byte[] unpad(byte[] padded) throws BadPaddingException
	{
		if (padded.length != paddedSize || padded[0] != 0 || padded[1] != PAD_BLOCKTYPE_1)
			throw new BadPaddingException("Not a block type 1 padding");
		int i = 2;
		while (i < padded.length && padded[i] == (byte) 0xff)
			i++;
		// i stops on the first non-FF byte. That byte must be the zero separator at index 10 or
		// later, so at least eight FF bytes come before it.
		if (i == padded.length || padded[i] != 0 || i < MIN_PADDING - 1)
			throw new BadPaddingException("Not a block type 1 padding");
		return Arrays.copyOfRange(padded, i + 1, padded.length);
	}
}
