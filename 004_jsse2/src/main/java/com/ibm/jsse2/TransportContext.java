package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The connection under the handshake: it turns fatal errors into exceptions that carry the alert.
 */
class TransportContext {
    HandshakeContext handshakeContext;

    SSLException fatal(Alert alert, String message) {
        return fatalWithCause(alert, message, null);
    }

    SSLException fatalWithCause(Alert alert, String message, Throwable cause) {
        // Returned, not thrown: callers must throw it. The alert's description goes in parentheses
        // before the message.
        return new SSLException("(" + alert.description + ") " + message, cause);
    }
}
