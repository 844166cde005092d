package com.ibm.jsse2;

/**
 * What one wrap produced: the record's content type, the handshake message type it began with,
 * and its sequence number (-1 when it is not counted).
 */
final class WrapResult {
    final byte contentType;
    final byte handshakeType;
    final long sequence;

    WrapResult(byte contentType, byte handshakeType, long sequence) {
        this.contentType = contentType;
        this.handshakeType = handshakeType;
        this.sequence = sequence;
    }
}
