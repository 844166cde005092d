package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * Shared helpers for the provider's services.
 */
final class JCAUtil
{
	private static SecureRandom secureRandom;

	private JCAUtil()
	{
	}

	/**
	 * The default random source, created on first use.
	 */
	static synchronized SecureRandom getSecureRandom()
	{
		// Synchronized, so all callers share one SecureRandom, created once.
		if (secureRandom == null)
			secureRandom = new SecureRandom();
		return secureRandom;
	}
}
