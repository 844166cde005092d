package com.ibm.jsse2;

/**
 * Marks the handshake context of the side that produces the server's key exchange.
 */
interface ProduceContext {
}
