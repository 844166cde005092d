/*
 * Tags a connection's record state with two fixed flags: whether it is handshaking, and whether
 * signature schemes apply.
 */
package com.ibm.jsse2;

/**
 * The protocol state of a connection's records.
 */
enum ProtocolPhase {
    NONE(false, false),
    /**
     * Counts as handshaking, but signature schemes never apply to it.
     */
    SSL20Hello(true, false);

    private final boolean handshaking;
    private final boolean signatureSchemes;

    ProtocolPhase(boolean handshaking, boolean signatureSchemes) {
        this.handshaking = handshaking;
        this.signatureSchemes = signatureSchemes;
    }

    boolean isHandshaking() {
        return handshaking;
    }

    boolean supportsSignatureSchemes() {
        return signatureSchemes;
    }
}
