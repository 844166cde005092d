/*
 * Pairs a handshake context with a message type that is fixed at construction, which
 * getHandshakeType returns unchanged.
 */
package com.ibm.jsse2;

/**
 * A handshake message that carries hello extensions.
 */
class HandshakeMessage {
    final HandshakeContext handshakeContext;
    private final HandshakeType handshakeType;

    HandshakeMessage(HandshakeContext handshakeContext, HandshakeType handshakeType) {
        this.handshakeContext = handshakeContext;
        this.handshakeType = handshakeType;
    }

    HandshakeType getHandshakeType() {
        return handshakeType;
    }
}
