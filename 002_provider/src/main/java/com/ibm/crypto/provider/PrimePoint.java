/*
 * Holds a point's affine coordinates, and the shared INFINITY has null ones. getAffine returns
 * ECPoint.POINT_INFINITY when isInfinity holds and a new platform ECPoint otherwise.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * A point computed on a prime curve.
 */
final class PrimePoint extends EllipticPoint
{
	static final PrimePoint INFINITY = new PrimePoint(null, null);

	PrimePoint(BigInteger x, BigInteger y)
	{
		super(x, y);
	}

	ECPoint getAffine()
	{
		return isInfinity() ? ECPoint.POINT_INFINITY : new ECPoint(x, y);
	}
}
