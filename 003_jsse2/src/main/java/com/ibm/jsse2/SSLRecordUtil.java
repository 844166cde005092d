/*
 * Forwards written handshake bytes to RecordHelper. isHashable decides by handshake type.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * Hands written handshake bytes to the handshake hash (see RecordHelper).
 */
final class SSLRecordUtil {
    private SSLRecordUtil() {
    }

    static boolean isHashable(byte handshakeType) {
        return RecordHelper.needsFixup(handshakeType);
    }

    static void deliver(byte[] bytes, int offset, int length) {
        RecordHelper.applyFixup(bytes, offset, length);
    }

    static void deliver(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // A duplicate copies the bytes so the caller's buffer position is left unmoved.
        buffer.duplicate().get(bytes);
        deliver(bytes, 0, bytes.length);
    }
}
