/*
 * Hands a SHA-256 MessageDigest to the DSA signature base class; if SHA-256 is unavailable, the
 * constructor throws NoSuchAlgorithmException.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DSA signatures over a SHA-256 digest.
 */
public final class SHA256withDSA extends DsaSignature
{
	public SHA256withDSA() throws NoSuchAlgorithmException
	{
		super(MessageDigest.getInstance("SHA-256"));
	}
}
