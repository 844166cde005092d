package com.ibm.jsse2;

/**
 * The handshake messages of the server side.
 */
class ServerHandshakeMessages
{
}
