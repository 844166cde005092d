/*
 * Supplies SHA-1 to the shared ECDSA base. The constructor sets the inherited messageDigest, and
 * doSign returns the digest of what it has been fed, which also resets it.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * ECDSA signatures over a SHA-1 digest.
 */
public final class SHA1withECDSA extends AbstractSHAwithECDSA
{
	public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
	{
		messageDigest = MessageDigest.getInstance("SHA-1");
	}

	@Override
	protected byte[] doSign()
	{
		return messageDigest.digest();
	}
}
