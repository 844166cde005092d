package com.ibm.jsse2;

import javax.net.ssl.SSLEngine;

/**
 * An SSL engine of this provider, with its connection.
 */
abstract class JsseEngine extends SSLEngine {
    /**
     * The connection state of this engine; null until assigned.
     */
    SocketContext context;
}
