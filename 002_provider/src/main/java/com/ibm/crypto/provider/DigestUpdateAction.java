package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.util.Map;

/**
 * Feeds the state of the running system into a digest: system properties,
 * clocks, memory figures and the network interfaces.
 */
final class DigestUpdateAction implements PrivilegedAction<Void>
{
	private final MessageDigest digest;

	DigestUpdateAction(MessageDigest digest)
	{
		this.digest = digest;
	}

	@Override
	public Void run()
	{
		for (Map.Entry<Object, Object> property : System.getProperties().entrySet())
		{
			// getBytes uses the platform default charset, so the same properties can digest
			// differently on different platforms.
			digest.update(String.valueOf(property.getKey()).getBytes());
			digest.update(String.valueOf(property.getValue()).getBytes());
		}
		// The clock and memory figures change between calls, so successive digests differ even
		// when the properties do not.
		digest.update(SeedGenerator.toByteArray(System.nanoTime()));
		Runtime runtime = Runtime.getRuntime();
		digest.update(SeedGenerator.toByteArray(runtime.totalMemory()));
		digest.update(SeedGenerator.toByteArray(runtime.freeMemory()));
		SeedGenerator.updateWithNetwork(digest);
		return null;
	}
}
