/*
 * Gives the handshake one place to encode and decode EC points, look up curve parameters by OID,
 * and obtain key factories, signatures and MD5 and SHA-1 digests. Each method delegates directly
 * to ECParameters, NamedCurve or the standard JCA getInstance calls, so the installed provider
 * order decides which implementation is used.
 */
package com.ibm.jsse2;

import com.ibm.security.ec.ECParameters;
import com.ibm.security.ec.NamedCurve;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Elliptic-curve and algorithm look-ups for the handshake.
 */
final class ECUtil {
    private ECUtil() {
    }

    static byte[] encodePoint(ECPoint point, EllipticCurve curve) {
        return ECParameters.encodePoint(point, curve);
    }

    static ECPoint decodePoint(byte[] encoded, EllipticCurve curve) throws IOException {
        // Decoding failures reach the caller as the declared IOException.
        return ECParameters.decodePoint(encoded, curve);
    }

    static ECParameterSpec getECParameterSpec(String oid) {
        return NamedCurve.getECParameterSpec(oid);
    }

    static KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }

    static java.security.Signature newSignature(String algorithm) throws NoSuchAlgorithmException {
        return java.security.Signature.getInstance(algorithm);
    }

    static MessageDigest newMD5() throws NoSuchAlgorithmException {
        // getInstance yields a fresh digest on each call.
        return MessageDigest.getInstance("MD5");
    }

    static MessageDigest newSHA1() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1");
    }
}
