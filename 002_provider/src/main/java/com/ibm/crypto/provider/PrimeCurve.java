/*
 * Does affine point arithmetic on y^2 = x^3 + ax + b over GF(p), taking p and a from a platform
 * EllipticCurve whose field must be an ECFieldFp. multiply walks the scalar's bits and calls add
 * for each doubling and for each set bit. add covers infinity, negation, doubling and distinct
 * points with modular inverses mod p. The constructor reads only p and a, and the addition
 * formulas never use b.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The curve y^2 = x^3 + ax + b over GF(p), with affine point addition and scalar multiplication.
 */
final class PrimeCurve
{
	private static final BigInteger TWO = BigInteger.valueOf(2);
	private static final BigInteger THREE = BigInteger.valueOf(3);

	private final PrimeField field;
	private final BigInteger p;
	private final BigInteger a;

	PrimeCurve(EllipticCurve curve)
	{
		p = ((ECFieldFp) curve.getField()).getP();
		field = new PrimeField(p);
		a = curve.getA();
	}

	PrimeField getField()
	{
		return field;
	}

	EllipticPoint toEllipticPoint(ECPoint point)
	{
		if (point == null || point.equals(ECPoint.POINT_INFINITY))
			return PrimePoint.INFINITY;
		return new PrimePoint(point.getAffineX(), point.getAffineY());
	}

	/**
	 * Computes k * point by double-and-add from the most significant bit of k.
	 */
	PrimePoint multiply(BigInteger k, EllipticPoint point)
	{
		PrimePoint base = new PrimePoint(point.x, point.y);
		PrimePoint result = PrimePoint.INFINITY;
		// For k = 5 (binary 101) the result runs infinity, then base, then 2*base, then 4*base +
		// base = 5*base. For k = 0 the loop never runs and INFINITY is returned.
		for (int i = k.bitLength() - 1; i >= 0; i--)
		{
			result = add(result, result);
			if (k.testBit(i))
				result = add(result, base);
		}
		return result;
	}

	PrimePoint add(PrimePoint first, PrimePoint second)
	{
		if (first.isInfinity())
			return second;
		if (second.isInfinity())
			return first;
		BigInteger lambda;
		if (first.x.equals(second.x))
		{
			// The same x with a different y means second is the negation of first. A y of zero is
			// its own negation, so doubling that point also gives infinity.
			if (!first.y.equals(second.y) || first.y.signum() == 0)
				return PrimePoint.INFINITY;
			lambda = first.x.pow(2).multiply(THREE).add(a).multiply(first.y.multiply(TWO).modInverse(p)).mod(p);
		}
		else
		{
			lambda = second.y.subtract(first.y).multiply(second.x.subtract(first.x).modInverse(p)).mod(p);
		}
		BigInteger x = lambda.pow(2).subtract(first.x).subtract(second.x).mod(p);
		BigInteger y = lambda.multiply(first.x.subtract(x)).subtract(first.y).mod(p);
		return new PrimePoint(x, y);
	}
}
