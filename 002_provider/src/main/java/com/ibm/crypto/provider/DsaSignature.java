package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

abstract class DsaSignature extends SignatureSpi
{
	private static final boolean FLAG_DISABLED = false;


	private final MessageDigest digest;

	private DSAParams params;           // these get set by init_______
	private BigInteger privateValue;
	private BigInteger publicValue;
	private BigInteger prime;
	private BigInteger subprime;
	private BigInteger generator;

	private java.security.SecureRandom random = null;

	private static final BigInteger BLINDING_BASE = BigInteger.valueOf(128);
	private static final int RANDOM_BITS = 7;

	DsaSignature(MessageDigest digest)
	{
		this.digest = digest;
	}

	private static void checkParams(DSAParams params, int digLen, String digestAlgr) throws InvalidKeyException
	{
	}

	@Override
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if (!(key instanceof java.security.interfaces.DSAPrivateKey))
		{
			throw new InvalidKeyException(strings[17] + key);
		}

		java.security.interfaces.DSAPrivateKey keyDSAPrivate = (java.security.interfaces.DSAPrivateKey) key;

		// Check the parameters
		DSAParams paramsNew = keyDSAPrivate.getParams();
		if (paramsNew == null)
			throw new InvalidKeyException(strings[15]);
		if (digest.getAlgorithm() != strings[16])
		{
			// Check the parameters
			checkParams(paramsNew, digest.getDigestLength()*8, digest.getAlgorithm());
		}

		params = paramsNew;
		this.privateValue = keyDSAPrivate.getX();
		this.publicValue = null;

		this.prime = params.getP();
		this.subprime = params.getQ();
		this.generator = params.getG();

		digest.reset();
	}

	@Override
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (!(key instanceof java.security.interfaces.DSAPublicKey))
		{
			throw new InvalidKeyException(strings[12] + key);
		}

		java.security.interfaces.DSAPublicKey keyDSAPublic = (java.security.interfaces.DSAPublicKey) key;

		DSAParams paramsNew = keyDSAPublic.getParams();
		if (paramsNew == null)
			throw new InvalidKeyException(strings[13]);

		params = paramsNew;
		this.publicValue = keyDSAPublic.getY();
		this.privateValue = null;

		this.prime = params.getP();
		this.subprime = params.getQ();
		this.generator = params.getG();

		digest.reset();
	}


	@Override
	protected void engineUpdate(byte b)
	{
		digest.update(b);
	}


	@Override
	protected void engineUpdate(byte[] buffer, int offset, int len)
	{
		digest.update(buffer, offset, len);
	}

	@Override
	protected void engineUpdate(ByteBuffer input)
	{
		digest.update(input);
	}


	@Override
	protected byte[] engineSign() throws SignatureException
	{
		// The raw signature is 2 subprimes (each of subprimeBitLength bits), digSig[0] is first step, digSig[1] is second step
		BigInteger nonce  = generateNonce(subprime);                   //  falls within the range [1, subprime-1] and is kept secret
		BigInteger digSig0 = computeR(prime, subprime, generator, nonce);
		BigInteger digSig1 = computeS(privateValue, subprime, digSig0, nonce);

		try {
			// Encode the signature with ASN.1 encoding.
			// Ordered pair = digSig[0] || digSig[1] = r || s
			DerOutputStream derOutputStream = new DerOutputStream(100);
			derOutputStream.putInteger(digSig0);
			derOutputStream.putInteger(digSig1);
			DerValue derValue = new DerValue(DerValue.tag_Sequence, derOutputStream.toByteArray());
			return derValue.toByteArray();
		} catch (IOException e) {
			throw new SignatureException(strings[0]);
		}
	}


	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		return engineVerify(sigBytes, 0, sigBytes.length);
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes, int off, int len) throws SignatureException
	{
		BigInteger s;
		BigInteger r;

		//  The signature ordered pair = digSig[0] || digSig[1] = r || s
		try
		{
			DerInputStream in = new DerInputStream(sigBytes, off, len, false);
			DerValue[] values = in.getSequence(2);
			// check number of components in the read sequence
			// and trailing data
			if ((values.length != 2) || (in.available() != 0))
				throw new IOException(strings[9]);
			r = values[0].getBigInteger();
			s = values[1].getBigInteger();
		} catch(IOException e) {
			digest.reset();
			throw new SignatureException(strings[11], e);
		}
		if (r.signum() < 0)
			r = new BigInteger(1, r.toByteArray());
		if (s.signum() < 0)
			s = new BigInteger(1, s.toByteArray());
		if (r.signum() > 0 && s.signum() > 0 && r.compareTo(subprime) == -1 && s.compareTo(subprime) == -1)
		{
			BigInteger w = invertNonce(prime, subprime, generator, s);      // s**(-1) mod subprime
			BigInteger v = computeVerifyValue(publicValue, prime, subprime, generator, w, r);
			return v.equals(r);
		}
		else
		{
			digest.reset();
			throw new SignatureException(strings[10]);
		}
	}

	/**
	 * Deprecated method in SignatureSpi.
	 */
	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value)
	{
		throw new InvalidParameterException(strings[14]);
	}

	@Override
	protected void engineSetParameter(AlgorithmParameterSpec regId)
			throws InvalidAlgorithmParameterException
	{
		if (regId != null)
			throw new InvalidAlgorithmParameterException(strings[1]);
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param)
	{
		return(null);
	}

	@Override
	protected AlgorithmParameters engineGetParameters()
	{
		return(null);
	}

	/**
	 * Computes r = (generator ** nonce mod prime) mod subprime, with a
	 * random multiple of subprime added to the exponent.
	 */
	private BigInteger computeR(BigInteger prime, BigInteger subprime, BigInteger generator, BigInteger inNonce)
	{
		java.security.SecureRandom tempRandom = getRandom();
		BigInteger v0 = new BigInteger(RANDOM_BITS, tempRandom);
		BigInteger v1 = v0.add(BLINDING_BASE).multiply(subprime);

		// Incorporate a random quantity v1 into the power r.
		// Use this to protect against timing attacks.

		return(generator.modPow(inNonce.add(v1), prime).mod(subprime));  //   r
	}

	/**
	 * Computes s = nonce**(-1) * (m + secret * r) mod subprime, where m is
	 * the message digest truncated to the length of subprime.
	 */
	private BigInteger computeS(
			BigInteger secret, BigInteger subprime, BigInteger digSig0, BigInteger inNonce)
					throws SignatureException
					{
		BigInteger inputToDSA;
		byte[] digestEnd;

		try
		{
			// digestEnd is smaller for SHA-1 than for SHA-256
			digestEnd =  digest.digest();
		}
		catch (RuntimeException e)
		{
			throw new SignatureException(e.getMessage());
		}

		int    subprimeLen = subprime.bitLength() / 8;

		if (subprimeLen < digestEnd.length)
			digestEnd = Arrays.copyOfRange(digestEnd, 0, subprimeLen);
		inputToDSA = new BigInteger(1, digestEnd);

		BigInteger inverseNonce = inNonce.modInverse(subprime);
		return secret.multiply(digSig0).add(inputToDSA).multiply(inverseNonce).mod(subprime);
					}

	/**
	 * Just does a modInverse
	 */
	private BigInteger invertNonce(
			BigInteger prime, BigInteger subprime, BigInteger generator, BigInteger inNonce)
	{
		return inNonce.modInverse(subprime);
	}

	/**
	 * Computes the verification value v from the message digest,
	 * w = s**(-1) mod subprime and r.
	 */
	private BigInteger computeVerifyValue(BigInteger public_key,
			BigInteger prime, BigInteger subprime, BigInteger generator,
			BigInteger w, BigInteger digestValue) throws SignatureException
			{
		BigInteger inputToDSA;
		byte[] digestEnd;
		try
		{
			//
			// digestEnd is smaller for SHA-1 than for SHA-256
			digestEnd =  digest.digest();
		}
		catch (RuntimeException e)
		{
			throw new SignatureException(e.getMessage());
		}

		int subprimeLen = subprime.bitLength() / 8;

		if (subprimeLen < digestEnd.length)
			digestEnd = Arrays.copyOfRange(digestEnd, 0, subprimeLen);

		inputToDSA = new BigInteger(1, digestEnd);   //  m

		//
		// Value used to verify signature (if matches, signature is valid)
		//
		BigInteger u1 = inputToDSA.multiply(w).mod(subprime); //  u1 =  (inputToDSA * w) mod subprime = m*s**-1 mod subprime
		BigInteger u2 = digestValue.multiply(w).mod(subprime);   //  u2 =  r*s**-1 mod subprime
		BigInteger v  = generator.modPow(u1, prime).multiply(public_key.modPow(u2, prime))
																	.mod(prime).mod(subprime);

		return v;
			}

	protected BigInteger generateNonce(BigInteger subprime)
	{
		java.security.SecureRandom localRandom = getRandom();
		BigInteger val;
		int length2 = (subprime.bitLength()+7)/8 + 8;
		byte[] randBytes = new byte[length2];

		localRandom.nextBytes(randBytes);
		val = new BigInteger(1, randBytes);
		val = val.mod(subprime.subtract(BigInteger.ONE)).add(BigInteger.ONE);
		return val;
	}

	protected java.security.SecureRandom getRandom()
	{
		// reuse the random chosen by an earlier call
		if (this.random != null)
			return this.random;

		if (appRandom!= null)
		{
			// use the random the application passed to initSign
			this.random = appRandom;
			return this.random;
		}

		// otherwise fall back to the default random
		this.random = JCAUtil.getSecureRandom();
		return this.random;
	}


	@Override
	public String toString()
	{
		String        retval = strings[5];
		if ((prime != null) && (subprime != null) && (generator != null))
		{
			retval +=  strings[6]    + prime.toString(16);
			retval +=  strings[4]    + subprime.toString(16);
			retval +=  strings[7] + generator.toString(16);
		}
		else
		{
			retval += strings[3];
		}

		if (publicValue != null)
			retval += strings[8] + publicValue.toString(16);

		if ((publicValue != null) || (privateValue != null))
			return(retval);
		else
			retval += strings[2];

		return(retval);
	}
	private static void logMessage(String msg)
	{
	}
	private static void handleError(Exception ex)
	{
	}
	private static final String[] strings = new String[18];

	static
	{
		// The string literals are stored XOR-masked with a repeating five-value key
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		for (int n = 0; n < encoded.length; n++)
		{
			char[] fullCharArray = encoded[n].toCharArray();
			for (int i = 0; i < fullCharArray.length; i++)
			{
				int a = fullCharArray[i], b = 0;
				switch (i % 5)
				{
				case 0:
					b = 0x2b;
					break;
				case 1:
					b = 0x3c;
					break;
				case 2:
					b = 0x41;
					break;
				case 3:
					b = 0x15;
					break;
				default:
					b = 0x64;
				}
				a ^= b;
				fullCharArray[i] = (char) a;
			}
			strings[n] = new String(fullCharArray).intern();
		}
	}
}
