/*
 * Builds the AlgorithmConstraints that a connection checks algorithms against. The constraints
 * configured on the socket or engine, when present, are consulted first. A peer signature
 * algorithm list, when given, further limits signature uses to those names. The socket and engine
 * overloads differ only in where the configured constraints come from.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;

/**
 * Algorithm constraints of a connection: those of its SSL parameters, and when the peer's supported
 * signature algorithms are known, signatures are limited to those.
 */
final class ConstraintsFactory {
    private ConstraintsFactory() {
    }

    static AlgorithmConstraints create(SSLSocket socket, boolean withDefaults) {
        return create(socket, null, withDefaults);
    }

    static AlgorithmConstraints create(SSLSocket socket, String[] peerSignatureAlgorithms, boolean withDefaults) {
        // A null socket, or a socket with no configured constraints, leaves only the peer-list
        // limit; with neither, every check passes.
        return combine(socket == null ? null : socket.getSSLParameters().getAlgorithmConstraints(), peerSignatureAlgorithms);
    }

    static AlgorithmConstraints create(SSLEngine engine, boolean withDefaults) {
        return create(engine, null, withDefaults);
    }

    static AlgorithmConstraints create(SSLEngine engine, String[] peerSignatureAlgorithms, boolean withDefaults) {
        return combine(engine == null ? null : engine.getSSLParameters().getAlgorithmConstraints(), peerSignatureAlgorithms);
    }

    private static AlgorithmConstraints combine(AlgorithmConstraints configured, String[] peerSignatureAlgorithms) {
        Set<String> peer = null;
        // Names are upper-cased in the English locale here and again for each query, so matching
        // ignores case without locale effects such as the Turkish dotless i.
        if (peerSignatureAlgorithms != null) {
            peer = new HashSet<>();
            for (String algorithm : peerSignatureAlgorithms) {
                peer.add(algorithm.toUpperCase(Locale.ENGLISH));
            }
        }
        final Set<String> peerAlgorithms = peer;
        return new AlgorithmConstraints() {
            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
                if (configured != null && !configured.permits(primitives, algorithm, parameters)) {
                    return false;
                }
                // Uses other than signing skip the peer check. With a peer list of
                // {SHA256withECDSA}, a signature query for sha256withecdsa passes, SHA1withRSA
                // fails, and a cipher query for AES passes.
                return peerAlgorithms == null || !primitives.contains(CryptoPrimitive.SIGNATURE)
                        || peerAlgorithms.contains(algorithm.toUpperCase(Locale.ENGLISH));
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                // Key checks use only the configured constraints, because the peer list names
                // algorithms, not keys.
                return configured == null || configured.permits(primitives, key);
            }

            @Override
            public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
                // The combined form passes only when both the name check and the key check pass.
                return permits(primitives, algorithm, parameters) && permits(primitives, key);
            }
        };
    }
}
