package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Record helpers: the handshake bytes that are written are kept for the handshake hash of the writing
 * thread's connection, and a ClientHello can be put in the SSL 2.0 hello form.
 */
final class RecordHelper {
    /**
     * Collected per thread, not per connection; nothing here resets it.
     */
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

    /**
     * Encodes a ClientHello body (without its handshake header) as an SSL 2.0 client hello record:
     * 2-byte record length, message type 1, version, the cipher specs, no session id, and the random as challenge.
     */
    static ByteBuffer encodeV2Hello(byte[] hello, int offset, int length) {
        ByteBuffer in = ByteBuffer.wrap(hello, offset, length);
        byte major = in.get();
        byte minor = in.get();
        byte[] challenge = new byte[32];
        in.get(challenge);
        // Skips the session id by its length byte.
        in.position(in.position() + (in.get() & 0xff));
        int suitesLength = in.getShort() & 0xffff;
        // Each 2-byte suite becomes a 3-byte cipher spec with a leading zero: 4 suites (8 bytes)
        // give 12 bytes.
        int specsLength = suitesLength / 2 * 3;
        // 9 is the type byte, 2 version bytes and three 2-byte lengths; 4 suites give 9 + 12 + 32
        // = 53.
        int bodyLength = 9 + specsLength + challenge.length;
        ByteBuffer out = ByteBuffer.allocate(2 + bodyLength);
        // The high bit marks the 2-byte SSL 2.0 record header.
        out.putShort((short) (0x8000 | bodyLength));
        out.put((byte) 1).put(major).put(minor);
        out.putShort((short) specsLength).putShort((short) 0).putShort((short) challenge.length);
        for (int i = 0; i < suitesLength / 2; i++) {
            out.put((byte) 0).putShort(in.getShort());
        }
        out.put(challenge);
        out.flip();
        return out;
    }
}
