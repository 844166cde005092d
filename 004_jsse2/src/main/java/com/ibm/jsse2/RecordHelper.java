package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the handshake bytes that are written, for the handshake hash of the writing thread's connection.
 */
final class RecordHelper {
    private static final ThreadLocal<ByteArrayOutputStream> TRANSCRIPT = ThreadLocal.withInitial(ByteArrayOutputStream::new);

    private RecordHelper() {
    }

    /** Every handshake message but HelloRequest goes into the handshake hash. */
    static boolean needsFixup(byte handshakeType) {
        return handshakeType != HandshakeType.HELLO_REQUEST.id;
    }

    static void applyFixup(byte[] bytes, int offset, int length) {
        TRANSCRIPT.get().write(bytes, offset, length);
    }
}
