package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DSA signatures over a SHA-1 digest.
 */
public final class SHA1withDSA extends DsaSignature
{
	public SHA1withDSA() throws NoSuchAlgorithmException
	{
		// Throws NoSuchAlgorithmException if no installed provider offers SHA-1.
		super(MessageDigest.getInstance("SHA-1"));
	}
}
