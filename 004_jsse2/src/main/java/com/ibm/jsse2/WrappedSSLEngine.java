package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

/**
 * An SSL engine of this provider, with the connection that carries its handshakes.
 */
abstract class WrappedSSLEngine extends SSLEngine {
    /**
     * Package-private, so this package's code reads and sets it directly.
     */
    TransportContext transportContext;
}
