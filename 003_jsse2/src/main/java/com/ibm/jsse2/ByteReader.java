package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads handshake fields (see HandshakeReader).
 */
final class ByteReader {
    private ByteReader() {
    }

    /**
     * These are thin wrappers over HandshakeReader, so fields must be read in wire order.
     */
    static int readUint8(ByteBuffer buffer) throws IOException {
        return HandshakeReader.getInt8(buffer);
    }

    static int readUint16(ByteBuffer buffer) throws IOException {
        return HandshakeReader.getInt16(buffer);
    }

    /** Bytes with a 1-byte length, such as an EC point. */
    static byte[] readVariableBytes(ByteBuffer buffer) throws IOException {
        return HandshakeReader.getBytes8(buffer);
    }

    /** A signature, with its 2-byte length. */
    static byte[] readSignature(ByteBuffer buffer) throws IOException {
        return HandshakeReader.getBytes16(buffer);
    }
}
