/*
 * Reads unsigned big-endian fields and byte strings with a 1- or 2-byte length prefix from a
 * handshake buffer, advancing its position. Each read first checks that enough bytes remain and
 * throws SSLProtocolException otherwise.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import javax.net.ssl.SSLProtocolException;

/**
 * Reads big-endian integers and length-prefixed byte strings from handshake messages.
 */
final class HandshakeReader {
    private HandshakeReader() {
    }

    static int getInt8(ByteBuffer buffer) throws IOException {
        require(buffer, 1);
        // Masking makes the value unsigned, so the byte 0xF0 reads as 240, not -16.
        return buffer.get() & 0xff;
    }

    static int getInt16(ByteBuffer buffer) throws IOException {
        require(buffer, 2);
        return buffer.getShort() & 0xffff;
    }

    static int readUint16(ByteBuffer buffer) throws IOException {
        return getInt16(buffer);
    }

    static byte[] getBytes8(ByteBuffer buffer) throws IOException {
        return getBytes(buffer, getInt8(buffer));
    }

    static byte[] getBytes16(ByteBuffer buffer) throws IOException {
        return getBytes(buffer, getInt16(buffer));
    }

    private static byte[] getBytes(ByteBuffer buffer, int length) throws IOException {
        // With a length prefix of 5 and only 3 bytes left, this throws, and the length bytes have
        // already been consumed.
        require(buffer, length);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    private static void require(ByteBuffer buffer, int length) throws IOException {
        if (buffer.remaining() < length) {
            throw new SSLProtocolException("Insufficient data: " + length + " bytes needed, " + buffer.remaining() + " left");
        }
    }
}
