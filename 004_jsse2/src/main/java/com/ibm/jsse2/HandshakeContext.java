package com.ibm.jsse2;

/**
 * The state of one handshake.
 */
class HandshakeContext implements ConnectionContext {
    /**
     * Must be set before HandshakeType.begin, which rejects a null connection.
     */
    TransportContext connectionContext;
    ProtocolPhase protocolVersion;
}
