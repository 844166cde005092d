/*
 * Answers whether a certificate may be used for the given OID by passing both, unchanged, to
 * CertificateExtensionUtil.isValid.
 */
package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

/**
 * Certificate extension checks (see CertificateExtensionUtil).
 */
final class CipherType {
    private CipherType() {
    }

    static boolean isAllowed(X509Certificate certificate, String oid) {
        return CertificateExtensionUtil.isValid(certificate, oid);
    }
}
