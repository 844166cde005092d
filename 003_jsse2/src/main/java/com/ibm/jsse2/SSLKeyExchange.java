package com.ibm.jsse2;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A key exchange and the handshake consumers and producers that carry it out.
 */
final class SSLKeyExchange {
    /**
     * Both ECDHE suites share this one instance, with a single server key exchange consumer and
     * producer.
     */
    static final SSLKeyExchange ECDHE = new SSLKeyExchange(
            Collections.singletonList(new AbstractMap.SimpleImmutableEntry<>(SSLHandshake.SERVER_KEY_EXCHANGE.id, EcdheKeyExchange.consumer)),
            Collections.singletonList(new AbstractMap.SimpleImmutableEntry<>(SSLHandshake.SERVER_KEY_EXCHANGE.id, EcdheKeyExchange.producer)));

    private final List<Map.Entry<Byte, HandshakeConsumer>> consumers;
    private final List<Map.Entry<Byte, HandshakeProducer>> producers;

    private SSLKeyExchange(List<Map.Entry<Byte, HandshakeConsumer>> consumers, List<Map.Entry<Byte, HandshakeProducer>> producers) {
        this.consumers = consumers;
        this.producers = producers;
    }

    /** The key exchange of a suite's key exchange algorithm, or null for one that this part does not carry. */
    static SSLKeyExchange valueOf(CipherSuite.KeyExchange keyExchange, ProtocolVersion protocol) {
        // The protocol version is not consulted here. Every other algorithm gives null.
        if (keyExchange == CipherSuite.KeyExchange.K_ECDHE_ECDSA || keyExchange == CipherSuite.KeyExchange.K_ECDHE_RSA) {
            return ECDHE;
        }
        return null;
    }

    /**
     * The context is ignored, and the same unmodifiable list is returned on every call.
     */
    Iterable<Map.Entry<Byte, HandshakeConsumer>> getHandshakeConsumers(HandshakeContext context) {
        return consumers;
    }

    Iterable<Map.Entry<Byte, HandshakeProducer>> getHandshakeProducers(HandshakeContext context) {
        return producers;
    }
}
