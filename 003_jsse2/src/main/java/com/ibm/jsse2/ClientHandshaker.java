package com.ibm.jsse2;

/**
 * Marks the handshake of the client side.
 */
interface ClientHandshaker {
}
