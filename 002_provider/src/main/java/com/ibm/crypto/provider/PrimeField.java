package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;

/**
 * The prime field GF(p) of a curve. Field elements and scalars are held as BigIntegers.
 */
final class PrimeField extends ECFieldFp
{
	PrimeField(BigInteger p)
	{
		super(p);
	}

	/**
	 * Converts a value to the internal form that the curve arithmetic takes.
	 */
	BigInteger bigIntegerTointernal(BigInteger value)
	{
		// The internal form is the BigInteger itself, so the value comes back unchanged.
		return value;
	}
}
