package com.ibm.jsse2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The handshake output that extensions are written to: putBytes writes a 2-byte length, then the bytes.
 */
final class HandshakeOutput extends HandshakeOutputStream {
    HandshakeOutput(OutputStream output) {
        super(output);
    }

    /**
     * Lengths above 65535 throw SSLException before any byte is written.
     */
    void putBytes(byte[] bytes) throws IOException {
        putBytes16(bytes);
    }
}
