package com.ibm.jsse2;

import javax.net.ssl.SSLException;

/**
 * The connection of a handshake: whether it is active, the handshake in progress, and its fatal errors.
 */
class SocketContext {
    boolean active;
    HandshakeMessage handshaker;

    SSLException fatal(Alert alert, String message) {
        return fatal(alert, message, null);
    }

    /**
     * Returns rather than throws; the text starts with the alert's description, e.g.
     * "(handshake_failure) no cipher". The cause may be null.
     */
    SSLException fatal(Alert alert, String message, Throwable cause) {
        return new SSLException("(" + alert.description + ") " + message, cause);
    }
}
