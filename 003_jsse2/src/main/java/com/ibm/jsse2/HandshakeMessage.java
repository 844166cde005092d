package com.ibm.jsse2;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of one handshake on a connection: the message types expected next, and the
 * named curves that its certificates may use.
 */
abstract class HandshakeMessage extends HandshakeContext {
    final SocketContext config;
    boolean started;
    /**
     * Keyed by handshake message type id; holds the message types expected next.
     */
    final Map<Byte, HandshakeType> handshakeTypes = new HashMap<>();
    /**
     * Has no initializer and the constructor leaves it unset, so it is null until assigned.
     */
    Collection<Integer> curveConstraints;

    /**
     * The transport is not kept; only config is stored.
     */
    HandshakeMessage(TransportContext transport, SocketContext config) throws IOException {
        this.config = config;
    }

    /** Starts the handshake when the connection is active. */
    abstract void doHandshake() throws IOException;
}
