/*
 * Maps each public compliance profile onto the ConstraintChecker level of the same name. It then
 * hands the chain, that level and the caller's algorithm constraints to ConstraintChecker and
 * returns its verdict unchanged.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.X509Certificate;

/**
 * Checks a certificate chain against a compliance profile (see ConstraintChecker).
 */
public final class CertificateCompliance {
    /** The profiles, as ConstraintChecker's levels of the same names. */
    public enum Profile {
        SP800_131_STRICT(ConstraintChecker.ConstraintLevel.SP800_131_STRICT),
        SP800_131_TRANS(ConstraintChecker.ConstraintLevel.SP800_131_TRANS),
        SUITEB_128(ConstraintChecker.ConstraintLevel.SUITEB_128),
        SUITEB_192(ConstraintChecker.ConstraintLevel.SUITEB_192);

        private final ConstraintChecker.ConstraintLevel level;

        Profile(ConstraintChecker.ConstraintLevel level) {
            this.level = level;
        }
    }

    private CertificateCompliance() {
    }

    /**
     * A null profile fails with a NullPointerException on profile.level before the checker is
     * reached.
     */
    public static boolean isCompliant(X509Certificate[] chain, Profile profile, AlgorithmConstraints constraints) {
        return ConstraintChecker.isCompliant(chain, profile.level, constraints);
    }
}
