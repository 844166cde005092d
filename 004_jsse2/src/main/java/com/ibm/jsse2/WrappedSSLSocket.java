package com.ibm.jsse2;

import javax.net.ssl.SSLSocket;

/**
 * An SSL socket of this provider, with the connection that carries its handshakes.
 */
abstract class WrappedSSLSocket extends SSLSocket {
    /**
     * Package-private, so this package's code reads and sets it directly.
     */
    TransportContext transportContext;
}
