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
    /**
     * Record version 3.1 (TLS 1.0) until changed.
     */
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
        // Only sets the flag; the buffered bytes stay.
        closed = true;
    }

    /** Writes the record header in front of the fragment: type, version, fragment length. */
    void writeHeader(SecurityUtil.WriteCipher writeCipher, byte contentType, int headerSize) {
        // The writer must reserve headerSize bytes in front of the fragment. Example: count 105,
        // header 5 gives length 100, written as 0x00 0x64.
        int length = count - headerSize;
        buf[0] = contentType;
        buf[1] = majorVersion;
        buf[2] = minorVersion;
        buf[3] = (byte) (length >>> 8);
        buf[4] = (byte) length;
    }

    /** Encodes a ClientHello body (without its handshake header) as an SSL 2.0 client hello record. */
    ByteBuffer encodeRecord(byte[] hello, int offset, int length) {
        return RecordHelper.encodeV2Hello(hello, offset, length);
    }

    /** The fragment size within the given limit: never more than a TLS plaintext fragment (2^14 bytes). */
    int sizeFor(int fragmentLimit) {
        // For example, a limit of 20000 gives 16384, and a limit of 1000 stays 1000.
        return Math.min(fragmentLimit, 16384);
    }

    abstract void sendAlert(byte level, byte description) throws IOException;

    abstract void sendRecord(byte[] source, int offset, int length) throws IOException;

    abstract void sendChangeCipherSpec() throws IOException;

    abstract void releaseCipher();

    abstract void writeAppData(byte[] source, int offset, int length) throws IOException;

    abstract void setOutput(OutputStream output);
}
