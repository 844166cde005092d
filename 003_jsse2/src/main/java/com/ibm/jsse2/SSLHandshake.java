package com.ibm.jsse2;

import java.io.IOException;

/**
 * Handshake message types of the key exchange.
 */
enum SSLHandshake {
    /**
     * Each id is the type byte that write puts first in a message.
     */
    SERVER_KEY_EXCHANGE((byte) 12),
    CERTIFICATE_STATUS((byte) 22);

    final byte id;

    SSLHandshake(byte id) {
        this.id = id;
    }

    /**
     * A handshake message: its type, its body length and the writing of its body.
     */
    abstract static class HandshakeMessage {
        final HandshakeContext handshakeContext;

        HandshakeMessage(HandshakeContext handshakeContext) {
            this.handshakeContext = handshakeContext;
        }

        abstract SSLHandshake handshakeType();

        abstract int messageLength();

        abstract void send(HandshakeOutputStream output) throws IOException;

        /** Writes the message: type, 3-byte body length, then the body. */
        void write(HandshakeOutputStream output) throws IOException {
            // The length counts only the body and must fit in 24 bits.
            int length = messageLength();
            output.putInt8(handshakeType().id);
            // The length goes out as three big-endian bytes: 70000 is written as 0x01, then
            // 0x1170.
            output.putInt8(length >>> 16);
            output.putInt16(length & 0xffff);
            send(output);
        }
    }
}
