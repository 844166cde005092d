/*
 * Holds the server side's handshake fields: its own credentials, randoms, constraints, output
 * stream, and the negotiated suite and version.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.util.Collection;

/**
 * The handshake state of the server side, which produces the ServerKeyExchange.
 */
class ServerHandshakeContext extends HandshakeContext {
    Iterable<ClientCredential> possessions;
    SocketContext conContext;
    ProtocolVersion protocolVersion;
    AlgorithmConstraints algorithmConstraints;
    /**
     * NamedGroup entries, each wrapping a signature scheme, in the form NamedGroup.select takes.
     */
    Collection<NamedGroup> localSupportedSignAlgs;
    RandomCookie clientRandom;
    RandomCookie serverRandom;
    HandshakeOutputStream outputStream;
    CipherSuite negotiatedCipherSuite;
    ProtocolVersion negotiatedProtocol;
}
