/*
 * Fills every requested seed array completely from the SecureRandom given at construction, as this
 * seed generator's fillSeed.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Seeds taken from a provider's SecureRandom.
 */
final class SecureRandomSource extends SeedGenerator
{
	private final SecureRandom random;

	SecureRandomSource(SecureRandom random)
	{
		this.random = random;
	}

	@Override
	void fillSeed(byte[] seed)
	{
		random.nextBytes(seed);
	}
}
