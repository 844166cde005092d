/*
 * Decides whether each certificate of a chain meets a compliance level, returning false at the
 * first one that breaks a rule and true otherwise, so an empty chain passes. For each certificate
 * it checks the key size, using the EC curve's field size or the RSA modulus length. At levels
 * with a positive ecOnlyBits it rejects non-EC keys and non-ECDSA signatures, and where noSha1 is
 * set it rejects SHA-1 signatures. It then asks the optional AlgorithmConstraints about the
 * signature algorithm.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a certificate chain against a compliance level: its keys' sizes and its signature algorithms.
 */
public final class ConstraintChecker {
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    /** SP 800-131 (strict or transition) asks for 2048-bit RSA and 224-bit EC keys and no SHA-1 signatures when strict; Suite B for P-256 or P-384 with ECDSA. */
    public enum ConstraintLevel {
        SP800_131_STRICT(2048, 224, 0, true),
        SP800_131_TRANS(2048, 224, 0, false),
        SUITEB_128(0, 256, 256, true),
        SUITEB_192(0, 384, 384, true);

        final int minRsaBits;
        final int minEcBits;
        /**
         * Only tested for being positive; the EC size floor itself comes from minEcBits.
         */
        final int ecOnlyBits;
        final boolean noSha1;

        ConstraintLevel(int minRsaBits, int minEcBits, int ecOnlyBits, boolean noSha1) {
            this.minRsaBits = minRsaBits;
            this.minEcBits = minEcBits;
            this.ecOnlyBits = ecOnlyBits;
            this.noSha1 = noSha1;
        }
    }

    private ConstraintChecker() {
    }

    public static boolean isCompliant(X509Certificate[] chain, ConstraintLevel level, AlgorithmConstraints constraints) {
        for (X509Certificate certificate : chain) {
            PublicKey key = certificate.getPublicKey();
            if (key instanceof ECPublicKey) {
                // The curve's field size stands for the key size: P-256 gives 256, which fails
                // under SUITEB_192's floor of 384.
                int bits = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
                if (bits < level.minEcBits) {
                    return false;
                }
            } else if (level.ecOnlyBits > 0) {
                // Any non-EC key fails here at the Suite B levels; under SP 800-131 a key that is
                // neither EC nor RSA gets no size check.
                return false;
            } else if (key instanceof RSAPublicKey && ((RSAPublicKey) key).getModulus().bitLength() < level.minRsaBits) {
                return false;
            }
            // A fixed locale keeps the upper-casing independent of the default locale, so the SHA1
            // prefix and ECDSA tests match reliably.
            String signature = certificate.getSigAlgName().toUpperCase(Locale.ENGLISH);
            if (level.noSha1 && signature.startsWith("SHA1")) {
                return false;
            }
            if (level.ecOnlyBits > 0 && !signature.contains("ECDSA")) {
                return false;
            }
            if (constraints != null && !constraints.permits(SIGNATURE, certificate.getSigAlgName(), null)) {
                return false;
            }
        }
        return true;
    }
}
