package com.ibm.crypto.provider;

import java.security.PrivilegedAction;
import java.security.Security;

/**
 * Returns the configured seed source: the seed system property if set, else the
 * random source security property, else an empty name.
 */
final class SeedSourceNameAction implements PrivilegedAction<String>
{
	@Override
	public String run()
	{
		// An empty system property counts as unset and falls through to the security property.
		String source = System.getProperty(SeedGenerator.seedPropertyName, "");
		if (source.length() != 0)
			return source;
		source = Security.getProperty(SeedGenerator.randomSourceName);
		// Never returns null.
		return source == null ? "" : source;
	}
}
