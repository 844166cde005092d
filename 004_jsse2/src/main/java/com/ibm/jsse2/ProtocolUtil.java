package com.ibm.jsse2;

/**
 * Protocol version facts.
 */
final class ProtocolUtil {
    private ProtocolUtil() {
    }

    /** Signature algorithms are negotiated from TLS 1.2 on. */
    static boolean supportsSignatureAlgorithms(String protocol) {
        // Exact match only; older versions and null give false.
        return "TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol) || "DTLSv1.2".equals(protocol);
    }
}
