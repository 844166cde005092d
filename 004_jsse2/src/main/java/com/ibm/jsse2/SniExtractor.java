/*
 * Returns the server names the peer requested in the handshake in progress, for either a socket or
 * an engine, and an empty list whenever they cannot be found. Both paths read the handshake
 * session, and only an ExtendedSSLSession can answer.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * The server names that the peer asked for in the handshake in progress.
 */
final class SniExtractor {
    private SniExtractor() {
    }

    static List<SNIServerName> getServerNames(Socket socket) {
        // Plain sockets and unconnected SSL sockets give an empty list.
        if (socket instanceof SSLSocket && socket.isConnected()) {
            return requested(((SSLSocket) socket).getHandshakeSession());
        }
        return Collections.emptyList();
    }

    static List<SNIServerName> getServerNames(SSLEngine engine) {
        return engine == null ? Collections.emptyList() : requested(engine.getHandshakeSession());
    }

    /**
     * A null session, as when no handshake is in progress, fails the instanceof test and so gives
     * an empty list.
     */
    private static List<SNIServerName> requested(SSLSession session) {
        if (session instanceof ExtendedSSLSession) {
            return ((ExtendedSSLSession) session).getRequestedServerNames();
        }
        return Collections.emptyList();
    }
}
