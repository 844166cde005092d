/*
 * Stand-in for the maker's EC parameter helpers (outside code): curve names through the
 * platform's EC parameters, and the uncompressed point encoding of SEC 1.
 */
package com.ibm.security.ec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

public class ECParameters {

	/** The OID of the named curve with these parameters, or null when they name no known curve. */
	public static String getCurveName(ECParameterSpec spec) {
		try {
			AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
			parameters.init(spec);
			return parameters.getParameterSpec(ECGenParameterSpec.class).getName();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** 04 || X || Y, each coordinate as long as the field. */
	public static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
		int size = (curve.getField().getFieldSize() + 7) / 8;
		byte[] encoded = new byte[1 + 2 * size];
		encoded[0] = 4;
		copy(point.getAffineX(), encoded, 1, size);
		copy(point.getAffineY(), encoded, 1 + size, size);
		return encoded;
	}

	public static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException {
		int size = (curve.getField().getFieldSize() + 7) / 8;
		if (encoded.length != 1 + 2 * size || encoded[0] != 4) {
			throw new IOException("Only uncompressed points of the curve's size are supported");
		}
		return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoded, 1, 1 + size)),
				new BigInteger(1, Arrays.copyOfRange(encoded, 1 + size, encoded.length)));
	}

	private static void copy(BigInteger value, byte[] out, int offset, int size) {
		byte[] bytes = value.toByteArray();
		int length = Math.min(bytes.length, size);
		System.arraycopy(bytes, bytes.length - length, out, offset + size - length, length);
	}
}
