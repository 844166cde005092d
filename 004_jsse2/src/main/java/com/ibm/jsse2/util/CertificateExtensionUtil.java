package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

/**
 * Certificate extension checks.
 */
final class CertificateExtensionUtil {
    private CertificateExtensionUtil() {
    }

    /**
     * Whether the certificate's extension with this OID is well formed: absent, or present with a value.
     */
    static boolean isValid(X509Certificate certificate, String oid) {
        byte[] value = certificate.getExtensionValue(oid);
        // The value is the DER OCTET STRING wrapper, whose tag and length take two bytes, so a
        // length of two or less means an empty extension.
        return value == null || value.length > 2;
    }
}
