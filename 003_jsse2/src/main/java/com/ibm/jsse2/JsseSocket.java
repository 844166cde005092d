package com.ibm.jsse2;

import javax.net.ssl.SSLSocket;

/**
 * An SSL socket of this provider, with its connection.
 */
abstract class JsseSocket extends SSLSocket {
    /**
     * The connection state of this socket; null until assigned.
     */
    SocketContext context;
}
