package com.ibm.jsse2;

/**
 * The transport a handshake is created for.
 */
class TransportContext {
}
