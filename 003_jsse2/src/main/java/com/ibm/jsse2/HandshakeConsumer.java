package com.ibm.jsse2;

/**
 * Consumes a received handshake message.
 */
interface HandshakeConsumer extends ConsumerHandler {
}
