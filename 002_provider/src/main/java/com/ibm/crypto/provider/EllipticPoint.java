package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * A point of an elliptic curve in affine coordinates; both coordinates are null for the point at infinity.
 */
class EllipticPoint
{
	final BigInteger x;
	final BigInteger y;

	EllipticPoint(BigInteger x, BigInteger y)
	{
		this.x = x;
		this.y = y;
	}

	boolean isInfinity()
	{
		// Only x is tested; a point at infinity has x null.
		return x == null;
	}
}
