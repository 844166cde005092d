package com.ibm.jsse2;

/**
 * The context that the handshake state's handlers are handed.
 */
interface HandshakeStateContext
{
}
