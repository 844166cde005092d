/*
 * Represents a DSA private key as a PKCS#8 PrivateKeyInfo whose key bits hold the DER INTEGER x.
 * It is built either from x with p, q and g, or from an existing encoding. The inherited encode
 * and decode handle the outer structure, and parseKeyBits reads x back from the key bits.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

import javax.security.auth.DestroyFailedException;

final class DSAPrivateKey extends PrivateKeyInfo
		implements java.security.interfaces.DSAPrivateKey, Serializable {
	// serialVersionUID
	static final long serialVersionUID = 6681063074876594473L;

	private BigInteger x;

	public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q,
			BigInteger g) throws InvalidKeyException {

		this.x = x;
		// AlgIdDSA records p, q and g as the algorithm identifier, so getParams can return them
		// later.
		algid = new AlgIdDSA(p, q, g);

		try {
			// Tag 2 is the DER INTEGER tag, and BigInteger.toByteArray yields the two's-complement
			// bytes that DER INTEGER expects.
			DerValue val = new DerValue((byte) 2, x.toByteArray());
			key = val.toByteArray();
			encode();
		}
		catch (IOException e) {
			throw new InvalidKeyException(strings + e.getMessage());
		}
	}

	/**
	 * An IOException while decoding is reported as an InvalidKeyException carrying the same
	 * message.
	 */
	public DSAPrivateKey(byte[] encoded) throws InvalidKeyException {
		try {
			decode(encoded);
		}
		catch (IOException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}

	public DSAParams getParams() {
		try {
			// If algid already implements DSAParams it is returned directly. Otherwise its
			// AlgorithmParameters are converted to a DSAParameterSpec, and the result is null when
			// there are none or the conversion fails.
			if (algid instanceof DSAParams) {
				return (DSAParams) algid;
			}

			AlgorithmParameters algOID = algid.getAlgParameters();
			if (algOID == null)
				return null;

			return (DSAParams) algOID.getParameterSpec(DSAParameterSpec.class);
		}
		catch (java.security.spec.InvalidParameterSpecException e) {
			return null;
		}
	}

	public BigInteger getX() {
		return x;
	}

	protected void parseKeyBits() throws IOException {
		// Reads one INTEGER from the key bits into x.
		DerInputStream in = new DerInputStream(key);
		try {
			x = in.getInteger();
		}
		catch (IOException e) {
			throw new IOException(e.getMessage());
		}

	}

	// javax.security.auth.Destroyable; destroying is a no-op here
	public void destroy() throws DestroyFailedException {
	}

	public boolean isDestroyed() {
		return false;
	}

	private static final String strings;
	static {
		// stored XOR-masked with a repeating five-value key
		char[] charArray = "".toCharArray();
		int[] mask = { 79, 118, 20, 95, 41 };
		for (int i = 0, length = charArray.length; i < length; i++) {
			charArray[i] ^= mask[i % 5];
		}
		strings = new String(charArray).intern();
	}
}
