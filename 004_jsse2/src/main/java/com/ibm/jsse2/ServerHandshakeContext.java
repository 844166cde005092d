/*
 * Holds the client side's handshake state as package-visible fields that other handshake code sets
 * and reads; it declares no methods, so nothing here checks that a field is set before use.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.Collection;
import java.util.Map;

/**
 * The handshake state of the client side, which consumes the server's ServerKeyExchange.
 */
class ServerHandshakeContext extends HandshakeContext {
    TransportContext alertFactory;
    TransportContext connection;
    Collection<ClientExtensionItem> extensions;
    ProtocolPhase negotiatedProtocol;
    Collection<SignatureScheme> localSupportedSignatureSchemes;
    RandomBytes clientRandom;
    RandomBytes serverRandom;
    AlgorithmConstraints algorithmConstraints;
    Map<Byte, ConsumerHandler> handshakeConsumers;
    boolean rejectServerKeyExchange;
    NegotiatedSuite negotiatedCipherSuite;
}
