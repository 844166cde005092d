package com.ibm.jsse2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The writer of outgoing records: its state, and the encoding of one record.
 */
abstract class RecordWriter {
    final HandshakeHash handshakeHash;
    /**
     * Guards the writer state. Close takes this lock too, so it waits for the current holder to
     * release it.
     */
    final ReentrantLock lock = new ReentrantLock();
    boolean closed;
    int maxFragment;
    /**
     * Both this and helloVersion stay NONE until a version is set.
     */
    ProtocolVersion version = ProtocolVersion.NONE;
    ProtocolVersion helloVersion = ProtocolVersion.NONE;
    boolean expectV2Hello;
    boolean splitPending;
    RecordCipher.CipherSpec cipherSpec;

    RecordWriter(HandshakeHash handshakeHash, RecordCipher.CipherSpec cipherSpec) {
        this.handshakeHash = handshakeHash;
        this.cipherSpec = cipherSpec;
    }

    /**
     * Only marks the writer closed; it sends nothing and leaves the cipher spec in place.
     */
    public void close() throws IOException {
        lock.lock();
        try {
            closed = true;
        } finally {
            lock.unlock();
        }
    }

    abstract boolean isClosing();

    abstract void sendAlert(byte level, byte description) throws IOException;

    abstract void sendHandshakeData(byte[] source, int offset, int length) throws IOException;

    abstract void sendChangeCipherSpec() throws IOException;

    abstract void flushPending();

    abstract void scheduleHelloRequest() throws IOException;

    abstract WrapResult wrap(ByteBuffer[] sources, int offset, int length, ByteBuffer[] destinations,
            int destinationOffset, int destinationLength) throws IOException;

    abstract boolean isIdle();

    /** A ClientHello body (without its handshake header) in the SSL 2.0 hello form. */
    ByteBuffer wrapBuffer(byte[] hello, int offset, int length) {
        return RecordHelper.encodeV2Hello(hello, offset, length);
    }

    /** The fragment size within the given limit: never more than a TLS plaintext fragment (2^14 bytes). */
    int fragmentLimit(int limit) {
        // For example, a limit of 20000 gives 16384, and a limit of 1000 stays 1000.
        return Math.min(limit, 16384);
    }

    /**
     * Puts the record header in front of the fragment, which stands from the destination's position
     * to its limit after headerSize bytes left at recordStart, and moves the position past it.
     * Returns the record's sequence number.
     */
    static long encodeRecord(RecordCipher.CipherSpec cipherSpec, byte contentType, ByteBuffer destination,
            int recordStart, int destinationLimit, int headerSize, ProtocolVersion version) throws IOException {
        // The absolute puts below leave the position alone, so remaining is still the fragment
        // length here.
        int fragmentLength = destination.remaining();
        destination.put(recordStart, contentType);
        destination.put(recordStart + 1, version.major);
        destination.put(recordStart + 2, version.minor);
        // The length is written as two big-endian bytes, so 300 becomes 0x01, 0x2C.
        destination.put(recordStart + 3, (byte) (fragmentLength >>> 8));
        destination.put(recordStart + 4, (byte) fragmentLength);
        destination.position(destination.limit());
        // Each record takes the next number of this cipher spec's own counter, which starts at 0.
        return cipherSpec.authenticator.nextSequence();
    }
}
