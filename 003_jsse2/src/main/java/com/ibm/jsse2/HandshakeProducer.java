/*
 * SSLKeyExchange registers implementations under the handshake type id of the message they write.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Produces a handshake message.
 */
interface HandshakeProducer {
    byte[] produce(ConnectionContext context, SSLHandshake.HandshakeMessage message) throws IOException;
}
