/*
 * Supplies SHA-256 to the shared ECDSA base. The constructor sets the inherited messageDigest, and
 * doSign returns the digest of what it has been fed, which also resets it.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ECDSA signatures over a SHA-256 digest.
 */
public final class SHA256withECDSA extends AbstractSHAwithECDSA
{
	public SHA256withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		messageDigest = MessageDigest.getInstance("SHA-256");
	}

	@Override
	protected byte[] doSign()
	{
		return messageDigest.digest();
	}
}
