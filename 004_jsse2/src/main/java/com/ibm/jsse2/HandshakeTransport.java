package com.ibm.jsse2;

/**
 * The transport a handshake state is created for.
 */
class HandshakeTransport
{
}
