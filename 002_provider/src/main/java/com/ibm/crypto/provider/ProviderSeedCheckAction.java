package com.ibm.crypto.provider;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * Answers whether the provider that supplies seeds is installed.
 */
final class ProviderSeedCheckAction implements PrivilegedAction<Boolean>
{
	@Override
	public Boolean run()
	{
		// True only when a provider named SeedGenerator.providerName is installed.
		return Boolean.valueOf(Security.getProvider(SeedGenerator.providerName) != null);
	}
}
