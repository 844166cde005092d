/*
 * Computes H((K xor opad) || H((K xor ipad) || message)) with one MessageDigest held for the
 * object's life. engineInit derives the two padded keys, the first update feeds the inner pad, and
 * engineDoFinal finishes both digests. The first flag records whether the digest holds any data
 * yet.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import javax.crypto.MacSpi;

/**
 * HMAC (RFC 2104) over the named message digest.
 */
class HmacCore extends MacSpi
{
	private final MessageDigest md;
	private final byte[] k_ipad;
	private final byte[] k_opad;
	private boolean first;

	/**
	 * @param digestAlgorithm the digest, looked up by this name
	 * @param digestAlias another name of the same digest, tried when the first is not found
	 * @param blockLength the block length of the digest in bytes
	 */
	HmacCore(String digestAlgorithm, String digestAlias, int blockLength) throws NoSuchAlgorithmException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(digestAlgorithm);
		}
		catch (NoSuchAlgorithmException e)
		{
			digest = MessageDigest.getInstance(digestAlias);
		}
		this.md = digest;
		this.k_ipad = new byte[blockLength];
		this.k_opad = new byte[blockLength];
		this.first = true;
	}

	@Override
	protected int engineGetMacLength()
	{
		return md.getDigestLength();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if (params != null)
			throw new InvalidAlgorithmParameterException("HMAC does not use parameters");
		if (key == null)
			throw new InvalidKeyException("Missing key");
		byte[] secret = key.getEncoded();
		if (secret == null)
			throw new InvalidKeyException("Missing key data");
		// A key longer than the block length is replaced by its digest, and shorter keys are
		// padded with zero bytes. For example, a 20-byte key in a 64-byte block leaves bytes 20 to
		// 63 of k_ipad as 0x36.
		if (secret.length > k_ipad.length)
		{
			byte[] hashed = md.digest(secret);
			Arrays.fill(secret, (byte) 0);
			secret = hashed;
		}
		for (int i = 0; i < k_ipad.length; i++)
		{
			byte b = i < secret.length ? secret[i] : 0;
			k_ipad[i] = (byte) (b ^ 0x36);
			k_opad[i] = (byte) (b ^ 0x5c);
		}
		Arrays.fill(secret, (byte) 0);
		// Drops any data fed before this key, so the next update starts from the new inner pad.
		engineReset();
	}

	@Override
	protected void engineUpdate(byte input)
	{
		start();
		md.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len)
	{
		start();
		md.update(input, offset, len);
	}

	@Override
	protected void engineUpdate(ByteBuffer input)
	{
		start();
		md.update(input);
	}

	@Override
	protected byte[] engineDoFinal()
	{
		start();
		// digest() resets md, so the outer hash starts empty; setting first afterwards makes the
		// next message begin with the inner pad again.
		byte[] inner = md.digest();
		md.update(k_opad);
		byte[] result = md.digest(inner);
		first = true;
		return result;
	}

	@Override
	protected void engineReset()
	{
		// Resets only when data has been fed; otherwise the digest is already empty.
		if (!first)
		{
			md.reset();
			first = true;
		}
	}

	private void start()
	{
		if (first)
		{
			md.update(k_ipad);
			first = false;
		}
	}
}
