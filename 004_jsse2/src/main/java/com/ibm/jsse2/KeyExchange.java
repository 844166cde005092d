package com.ibm.jsse2;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A key exchange and the handshake consumers and producers that carry it out.
 */
final class KeyExchange {
    /**
     * The only key exchange: one consumer and one producer, both for ServerKeyExchange.
     */
    static final KeyExchange ECDHE = new KeyExchange("ECDHE",
            Collections.singletonList(new AbstractMap.SimpleImmutableEntry<>(HandshakeType.SERVER_KEY_EXCHANGE.id, EcdheKeyExchange.consumer)),
            Collections.singletonList(new AbstractMap.SimpleImmutableEntry<>(HandshakeType.SERVER_KEY_EXCHANGE.id, EcdheKeyExchange.producer)));

    private final String name;
    private final List<Map.Entry<Byte, ConsumerHandler>> consumers;
    private final List<Map.Entry<Byte, ProducerHandler>> producers;

    private KeyExchange(String name, List<Map.Entry<Byte, ConsumerHandler>> consumers,
            List<Map.Entry<Byte, ProducerHandler>> producers) {
        this.name = name;
        this.consumers = consumers;
        this.producers = producers;
    }

    /** The key exchange that a suite's key exchange name (such as ECDHE_ECDSA) stands for, or null. */
    static KeyExchange valueOf(String keyExchange, ProtocolPhase protocol) {
        // Prefix match, so every name starting with "ECDHE" maps here; the protocol argument is
        // not used.
        if (keyExchange != null && keyExchange.startsWith(ECDHE.name)) {
            return ECDHE;
        }
        return null;
    }

    /**
     * The same list whatever the context; a null context is accepted.
     */
    Iterable<Map.Entry<Byte, ConsumerHandler>> getHandshakeConsumers(HandshakeContext context) {
        return consumers;
    }

    Iterable<Map.Entry<Byte, ProducerHandler>> getHandshakeProducers(HandshakeContext context) {
        return producers;
    }
}
