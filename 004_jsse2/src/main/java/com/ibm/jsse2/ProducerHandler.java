/*
 * Turns a handshake message in a connection's context into bytes.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Produces a handshake message.
 */
interface ProducerHandler {
    byte[] produce(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException;
}
