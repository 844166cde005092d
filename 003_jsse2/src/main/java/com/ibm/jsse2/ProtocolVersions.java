/*
 * Passes protocol-name checks to ProtocolUtil and holds no state.
 */
package com.ibm.jsse2;

/**
 * Protocol version facts.
 */
final class ProtocolVersions {
    private ProtocolVersions() {
    }

    static boolean supportsSignatureAlgorithms(String protocol) {
        return ProtocolUtil.supportsSignatureAlgorithms(protocol);
    }
}
