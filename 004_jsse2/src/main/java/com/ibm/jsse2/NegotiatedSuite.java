package com.ibm.jsse2;

/**
 * The cipher suite a handshake agreed on: its name and its key exchange.
 */
final class NegotiatedSuite {
    final String name;
    /**
     * The key exchange part of the suite name, such as ECDHE_ECDSA.
     */
    final String keyExchange;

    NegotiatedSuite(String name, String keyExchange) {
        this.name = name;
        this.keyExchange = keyExchange;
    }
}
