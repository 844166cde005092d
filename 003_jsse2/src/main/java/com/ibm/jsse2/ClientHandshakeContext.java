/*
 * Holds the client side's handshake fields: peer credentials, randoms, constraints, negotiated
 * suite and version, and the consumers it expects.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.Collection;
import java.util.Map;

/**
 * The handshake state of the client side, which consumes the server's ServerKeyExchange.
 */
class ClientHandshakeContext extends HandshakeContext implements ClientHandshaker {
    SocketContext conContext;
    Collection<ServerCredential> credentials;
    ProtocolVersion protocolVersion;
    Collection<NamedGroup> supportedNamedGroups;
    RandomCookie clientRandom;
    RandomCookie serverRandom;
    AlgorithmConstraints algorithmConstraints;
    /**
     * Keyed by handshake message type byte, as SSLKeyExchange pairs consumers with SSLHandshake
     * ids.
     */
    Map<Byte, HandshakeConsumer> handshakeConsumers;
    boolean rejectServerKeyExchange;
    CipherSuite negotiatedCipherSuite;
    ProtocolVersion negotiatedProtocol;
}
