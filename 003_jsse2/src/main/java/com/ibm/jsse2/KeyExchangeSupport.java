package com.ibm.jsse2;

/**
 * Key exchange support.
 */
final class KeyExchangeSupport {
    /**
     * Only holds the nested type; it is not meant to be instantiated.
     */
    private KeyExchangeSupport() {
    }

    /** A key exchange. */
    static class KeyExchange {
    }
}
