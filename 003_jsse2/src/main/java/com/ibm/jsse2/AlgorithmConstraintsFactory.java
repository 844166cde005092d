/*
 * Gives the key managers algorithm constraints for a socket or engine connection. Each overload
 * passes its arguments, in the same order, straight to the matching ConstraintsFactory.create and
 * returns its result. The class holds no state and cannot be instantiated.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

/**
 * Algorithm constraints of a connection (see ConstraintsFactory).
 */
final class AlgorithmConstraintsFactory {
    private AlgorithmConstraintsFactory() {
    }

    static AlgorithmConstraints create(SSLSocket socket, boolean withDefaults) {
        return ConstraintsFactory.create(socket, withDefaults);
    }

    /**
     * The peer's signature algorithm names are passed through unchanged; the socket and engine
     * forms differ only in the connection type.
     */
    static AlgorithmConstraints create(SSLSocket socket, String[] peerSignatureAlgorithms, boolean withDefaults) {
        return ConstraintsFactory.create(socket, peerSignatureAlgorithms, withDefaults);
    }

    static AlgorithmConstraints create(SSLEngine engine, boolean withDefaults) {
        return ConstraintsFactory.create(engine, withDefaults);
    }

    static AlgorithmConstraints create(SSLEngine engine, String[] peerSignatureAlgorithms, boolean withDefaults) {
        return ConstraintsFactory.create(engine, peerSignatureAlgorithms, withDefaults);
    }
}
