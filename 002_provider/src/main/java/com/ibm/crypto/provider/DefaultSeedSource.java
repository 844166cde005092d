package com.ibm.crypto.provider;

/**
 * Seeds made from digests of the running system's state.
 */
final class DefaultSeedSource extends SeedGenerator
{
	@Override
	void fillSeed(byte[] seed)
	{
		int filled = 0;
		while (filled < seed.length)
		{
			byte[] bytes = generateSeedBytes();
			// The last chunk is cut to fit, so the seed is filled exactly; an empty seed returns
			// at once.
			int count = Math.min(bytes.length, seed.length - filled);
			System.arraycopy(bytes, 0, seed, filled, count);
			filled += count;
		}
	}
}
