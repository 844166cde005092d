package com.ibm.jsse2;

import java.net.Socket;
import java.util.List;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLEngine;

/**
 * The server names that the peer asked for in the handshake in progress.
 */
final class ServerNames {
    private ServerNames() {
    }

    /**
     * Both forms ask the extractor for the names of the handshake in progress, one per kind of
     * connection.
     */
    static List<SNIServerName> getRequestedServerNames(Socket socket) {
        return SniExtractor.getServerNames(socket);
    }

    static List<SNIServerName> getRequestedServerNames(SSLEngine engine) {
        return SniExtractor.getServerNames(engine);
    }
}
