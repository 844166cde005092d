package com.ibm.crypto.provider;

import java.security.SignatureException;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

/**
 * Elliptic-curve helpers for the prime-field curves.
 */
final class ECUtils
{
	private ECUtils()
	{
	}

	/**
	 * Returns the parameters if their curve is over a prime field, else null.
	 */
	static ECParameterSpec getPrimeParameterSpec(ECParameterSpec spec)
	{
		// Both a null spec and a curve over a non-prime field give null here. getPrimeCurve throws
		// for the same case instead.
		if (spec == null || !(spec.getCurve().getField() instanceof ECFieldFp))
			return null;
		return spec;
	}

	static PrimeCurve getPrimeCurve(EllipticCurve curve) throws SignatureException
	{
		if (!(curve.getField() instanceof ECFieldFp))
			throw new SignatureException("Only curves over a prime field are supported");
		return new PrimeCurve(curve);
	}
}
