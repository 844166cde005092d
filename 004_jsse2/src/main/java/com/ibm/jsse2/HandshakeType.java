package com.ibm.jsse2;

import java.io.IOException;
import javax.net.ssl.SSLException;

/**
 * Handshake message types.
 */
enum HandshakeType {
    HELLO_REQUEST((byte) 0, "hello_request"),
    CLIENT_HELLO((byte) 1, "client_hello"),
    SERVER_HELLO((byte) 2, "server_hello"),
    SERVER_KEY_EXCHANGE((byte) 12, "server_key_exchange"),
    CERTIFICATE_STATUS((byte) 22, "certificate_status"),
    NOT_APPLICABLE((byte) -1, "not_applicable");

    final byte id;
    final String name;

    HandshakeType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Begins the handshake of the context on its connection: the connection then knows
     * the handshake in progress.
     */
    static void begin(HandshakeContext context) throws IOException {
        if (context.connectionContext == null) {
            throw new SSLException("No connection to begin the handshake on");
        }
        // The connection then refers to this context; a later begin on the same connection
        // replaces that reference.
        context.connectionContext.handshakeContext = context;
    }

    /**
     * A handshake message: its type, its body length and the writing of its body.
     */
    abstract static class HandshakeMessage {
        final HandshakeContext handshakeContext;

        HandshakeMessage(HandshakeContext handshakeContext) {
            this.handshakeContext = handshakeContext;
        }

        public abstract HandshakeType getType();

        public abstract int messageLength();

        public abstract void send(HandshakeOutputStream output) throws IOException;

        /** Writes the message: type, 3-byte body length, then the body. */
        void write(HandshakeOutputStream output) throws IOException {
            // messageLength is the body length only, not counting this 4-byte header.
            int length = messageLength();
            output.putInt8(getType().id);
            // The 24-bit length is split into its top byte and its low 16 bits, e.g. 70000 writes
            // 0x01, then 0x1170. A length above 2^24-1 fails the 8-bit check.
            output.putInt8(length >>> 16);
            output.putInt16(length & 0xffff);
            // send must write exactly messageLength bytes, or the header will not match the body.
            send(output);
        }
    }
}
