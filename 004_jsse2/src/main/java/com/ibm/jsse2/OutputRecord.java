package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Buffers one outgoing record: the header is written in front of the buffered fragment.
 */
abstract class OutputRecord extends ByteArrayOutputStream {
    final TransportContext transportContext;
    CipherState cipher;
    int recordLimit;
    ProtocolPhase phase = ProtocolPhase.NONE;
    ProtocolPhase protocolVersion = ProtocolPhase.NONE;
    final ReentrantLock lock = new ReentrantLock();
    boolean v2HelloPending;
    boolean splitPending;
    SecurityUtil.WriteCipher recordCipher;
    byte majorVersion = 3;
    byte minorVersion = 1;
    private boolean closed;

    OutputRecord(TransportContext transportContext, SecurityUtil.WriteCipher recordCipher) {
        super(16709);
        this.transportContext = transportContext;
        this.recordCipher = recordCipher;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws IOException {
        closed = true;
    }

    /** Writes the record header in front of the fragment: type, version, fragment length. */
    void writeHeader(SecurityUtil.WriteCipher writeCipher, byte contentType, int headerSize) {
        int length = count - headerSize;
        buf[0] = contentType;
        buf[1] = majorVersion;
        buf[2] = minorVersion;
        buf[3] = (byte) (length >>> 8);
        buf[4] = (byte) length;
    }

    /**
     * Encodes a ClientHello body (without its handshake header) as an SSL 2.0 client hello record:
     * 2-byte record length, message type 1, version, the cipher specs, no session id, and the random as challenge.
     */
    ByteBuffer encodeRecord(byte[] hello, int offset, int length) {
        ByteBuffer in = ByteBuffer.wrap(hello, offset, length);
        byte major = in.get();
        byte minor = in.get();
        byte[] challenge = new byte[32];
        in.get(challenge);
        in.position(in.position() + (in.get() & 0xff));
        int suitesLength = in.getShort() & 0xffff;
        int specsLength = suitesLength / 2 * 3;
        int bodyLength = 9 + specsLength + challenge.length;
        ByteBuffer out = ByteBuffer.allocate(2 + bodyLength);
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

    /** The fragment size within the given limit: never more than a TLS plaintext fragment (2^14 bytes). */
    int sizeFor(int fragmentLimit) {
        return Math.min(fragmentLimit, 16384);
    }

    abstract void sendAlert(byte level, byte description) throws IOException;

    abstract void sendRecord(byte[] source, int offset, int length) throws IOException;

    abstract void sendChangeCipherSpec() throws IOException;

    abstract void releaseCipher();

    abstract void writeAppData(byte[] source, int offset, int length) throws IOException;

    abstract void setOutput(OutputStream output);
}
