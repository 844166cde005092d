/*
 * Buffers handshake fields in memory as big-endian unsigned integers and length-prefixed byte
 * strings, checking first that each value fits its field. flush copies the buffer to the wrapped
 * stream and then empties it.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.net.ssl.SSLException;

/**
 * Collects handshake bytes; flush hands them to the output beneath.
 */
class HandshakeOutputStream extends ByteArrayOutputStream {
    private final OutputStream output;

    HandshakeOutputStream(OutputStream output) {
        this.output = output;
    }

    void putInt8(int value) throws IOException {
        checkOverflow(value, 0xff);
        write(value);
    }

    void putInt16(int value) throws IOException {
        checkOverflow(value, 0xffff);
        // The value is big-endian: 0x0102 writes 0x01 then 0x02, because write keeps only the low
        // eight bits of its argument.
        write(value >>> 8);
        write(value);
    }

    void putBytes8(byte[] bytes) throws IOException {
        putInt8(bytes.length);
        write(bytes, 0, bytes.length);
    }

    void putBytes16(byte[] bytes) throws IOException {
        putInt16(bytes.length);
        write(bytes, 0, bytes.length);
    }

    @Override
    public void flush() throws IOException {
        if (output != null) {
            writeTo(output);
            output.flush();
        }
        // The buffer is reset even when there is no wrapped stream, so its bytes are discarded
        // rather than kept.
        reset();
    }

    private static void checkOverflow(int value, int limit) throws SSLException {
        if (value < 0 || value > limit) {
            throw new SSLException("Field value " + value + " does not fit in " + Integer.bitCount(limit) + " bits");
        }
    }
}
