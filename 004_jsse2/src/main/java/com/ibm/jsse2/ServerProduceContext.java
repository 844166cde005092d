/*
 * Carries the server side's handshake state as plain package-visible fields, typed as a
 * ProduceContext; it has no methods of its own, so callers fill and read the fields directly.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.Collection;

/**
 * The handshake state of the server side, which produces the ServerKeyExchange.
 */
class ServerProduceContext extends HandshakeContext implements ProduceContext {
    Iterable<ServerExtensionItem> serverExtensions;
    TransportContext alertFactory;
    TransportContext connection;
    ProtocolPhase negotiatedProtocol;
    AlgorithmConstraints algorithmConstraints;
    Collection<SignatureScheme> signatureSchemes;
    RandomBytes clientRandom;
    RandomBytes serverRandom;
    HandshakeOutputStream output;
    NegotiatedSuite negotiatedCipherSuite;
}
