package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLHandshakeException;

final class SslOutputRecord extends OutputRecord implements RecordWriter {
    private OutputStream output = null;
    private static final String[] STRINGS;

    static {
        // Decodes the message table from two length-prefixed blocks
        final String[] strings = new String[20];
        int index = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\u000b';
        int pos = -1;
        int key = 112;
        boolean lastBlock = false;
        while (true) {
            ++pos;
            final char[] charArray = data.substring(pos, pos + segmentLength).toCharArray();
            int charIndex = 0;
            do {
                int mask;
                switch (charIndex % 7) {
                    case 0: {
                        mask = 81;
                        break;
                    }
                    case 1: {
                        mask = 109;
                        break;
                    }
                    case 2: {
                        mask = 91;
                        break;
                    }
                    case 3: {
                        mask = 7;
                        break;
                    }
                    case 4: {
                        mask = 96;
                        break;
                    }
                    case 5: {
                        mask = 109;
                        break;
                    }
                    default: {
                        mask = 60;
                        break;
                    }
                }
                charArray[charIndex] = (char)(charArray[charIndex] ^ (key ^ mask));
                ++charIndex;
            } while (charIndex < charArray.length);
            strings[index++] = new String(charArray).intern();
            if ((pos += segmentLength) < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\u0003';
            pos = -1;
            key = 23;
            lastBlock = true;
        }
        STRINGS = strings;
    }

    SslOutputRecord(final TransportContext context) {
        this(context, null);
    }
    
    SslOutputRecord(final TransportContext transportContext, final CipherState cipherState) {
        super(transportContext, SecurityUtil.WriteCipher.createDefault());
        this.cipher = cipherState;
        this.recordLimit = 16709;
        this.phase = ProtocolPhase.NONE;
    }
    
    @Override
    void sendAlert(final byte level, final byte description) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[18])) {
                    SSLLogger.warning(SslOutputRecord.STRINGS[8] + ByteFormatter.toHexString(description));
                }
                return;
            }
            this.count = 5 + this.recordCipher.headerOverhead();
            this.write(level);
            this.write(description);
            if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[4])) {
                SSLLogger.fine(SslOutputRecord.STRINGS[11] + this.phase + " " + ContentType.ALERT.name + "" + ByteFormatter.toHexString(description) + SslOutputRecord.STRINGS[13] + (this.count - 5));
            }
            this.writeHeader(this.recordCipher, ContentType.ALERT.id, 5);
            this.output.write(this.buf, 0, this.count);
            this.output.flush();
            if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[7])) {
                SSLLogger.fine(SslOutputRecord.STRINGS[19], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            this.count = 0;
        }
        finally {
            this.lock.unlock();
        }
    }
    
    @Override
    void sendRecord(final byte[] source, int offset, final int length) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (!SSLLogger.isOn) {
                    return;
                }
                if (!SSLLogger.isOn(SslOutputRecord.STRINGS[18])) {
                    return;
                }
                SSLLogger.warning(SslOutputRecord.STRINGS[14], ByteBuffer.wrap(source, offset, length));
                return;
            }
            if (this.v2HelloPending) {
                this.v2HelloPending = false;
                // With SSL20Hello the first ClientHello may be re-encoded and written directly
                if (this.protocolVersion == ProtocolPhase.SSL20Hello && source[offset] == HandshakeType.CLIENT_HELLO.id && source[offset + 4 + 2 + 32] == 0) {
                    final ByteBuffer v2Hello = this.encodeRecord(source, offset + 4, length - 4);
                    final byte[] record = v2Hello.array();
                    final int limit = v2Hello.limit();
                    RecordHelper.applyFixup(record, 2, limit - 2);
                    if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[4])) {
                        SSLLogger.fine(SslOutputRecord.STRINGS[9] + limit);
                    }
                    this.output.write(record, 0, limit);
                    this.output.flush();
                    if (!SSLLogger.isOn) {
                        return;
                    }
                    if (!SSLLogger.isOn(SslOutputRecord.STRINGS[7])) {
                        return;
                    }
                    SSLLogger.fine(SslOutputRecord.STRINGS[19], new ByteArrayInputStream(record, 0, limit));
                    return;
                }
            }
            final byte b = source[0];
            if (RecordHelper.needsFixup(b)) {
                RecordHelper.applyFixup(source, offset, length);
            }
            final int fragmentSize = this.computeFragmentSize();
            final int headerSize = 5 + this.recordCipher.headerOverhead();
            if (this.count == 0) {
                this.count = headerSize;
            }
            if (this.count - headerSize < fragmentSize - length) {
                this.write(source, offset, length);
                return;
            }
            final int end = offset + length;
            while (offset < end) {
                final int available = (end - offset) + (this.count - headerSize);
                final int min = Math.min(fragmentSize, available);
                this.write(source, offset, min);
                if (available < fragmentSize) {
                    return;
                }
                if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[4])) {
                    SSLLogger.fine(SslOutputRecord.STRINGS[11] + this.phase + " " + ContentType.HANDSHAKE.name + SslOutputRecord.STRINGS[0] + (this.count - 5));
                }
                this.writeHeader(this.recordCipher, ContentType.HANDSHAKE.id, 5);
                this.output.write(this.buf, 0, this.count);
                this.output.flush();
                if (SSLLogger.isOn) {
                    if (SSLLogger.isOn(SslOutputRecord.STRINGS[7])) {
                        SSLLogger.fine(SslOutputRecord.STRINGS[19], new ByteArrayInputStream(this.buf, 0, this.count));
                    }
                }
                offset += min;
                this.count = headerSize;
            }
        }
        finally {
            this.lock.unlock();
        }
    }
    
    @Override
    void sendChangeCipherSpec() throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[18])) {
                    SSLLogger.warning(SslOutputRecord.STRINGS[2]);
                }
                return;
            }
            this.count = 5 + this.recordCipher.headerOverhead();
            this.write(1);
            this.writeHeader(this.recordCipher, ContentType.CHANGE_CIPHER_SPEC.id, 5);
            this.output.write(this.buf, 0, this.count);
            if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[7])) {
                SSLLogger.fine(SslOutputRecord.STRINGS[19], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            this.count = 0;
        }
        finally {
            this.lock.unlock();
        }
    }
    
    @Override
    void releaseCipher() {
        this.recordCipher.reset();
    }
    
    @Override
    public void flush() throws IOException {
        this.lock.lock();
        try {
            final int headerSize = 5 + this.recordCipher.headerOverhead();
            if (this.count <= headerSize) {
                return;
            }
            if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[4])) {
                SSLLogger.fine(SslOutputRecord.STRINGS[11] + this.phase + " " + ContentType.HANDSHAKE.name + SslOutputRecord.STRINGS[0] + (this.count - 5));
            }
            this.writeHeader(this.recordCipher, ContentType.HANDSHAKE.id, 5);
            this.output.write(this.buf, 0, this.count);
            this.output.flush();
            if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[7])) {
                SSLLogger.fine(SslOutputRecord.STRINGS[19], new ByteArrayInputStream(this.buf, 0, this.count));
            }
            this.count = 0;
        }
        finally {
            this.lock.unlock();
        }
    }
    
    @Override
    void writeAppData(final byte[] source, int offset, final int length) throws IOException {
        this.lock.lock();
        try {
            if (this.isClosed()) {
                throw new SocketException(SslOutputRecord.STRINGS[1]);
            }
            if (this.recordCipher.state.isRestricted()) {
                if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[12])) {
                    SSLLogger.fine(SslOutputRecord.STRINGS[5]);
                }
                throw new SSLHandshakeException(SslOutputRecord.STRINGS[3]);
            }
            boolean firstRecord = true;
            final int end = offset + length;
            while (offset < end) {
                int min;
                if (this.recordLimit > 0) {
                    min = Math.min(16709, this.recordLimit);
                    min = Math.min(this.recordCipher.maxFragment(min, 5), 16384);
                }
                else {
                    min = 16384;
                }
                int fragment = this.sizeFor(min);
                if (firstRecord && this.canSplitFragment()) {
                    fragment = 1;
                    firstRecord = false;
                }
                else {
                    fragment = Math.min(fragment, end - offset);
                }
                final int headerSize = 5 + this.recordCipher.headerOverhead();
                this.count = headerSize;
                this.write(source, offset, fragment);
                if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[6])) {
                    SSLLogger.fine(SslOutputRecord.STRINGS[15] + this.phase + " " + ContentType.APPLICATION_DATA.name + SslOutputRecord.STRINGS[17] + (this.count - headerSize));
                }
                this.writeHeader(this.recordCipher, ContentType.APPLICATION_DATA.id, 5);
                this.output.write(this.buf, 0, this.count);
                this.output.flush();
                if (SSLLogger.isOn && SSLLogger.isOn(SslOutputRecord.STRINGS[10])) {
                    SSLLogger.fine(SslOutputRecord.STRINGS[16], new ByteArrayInputStream(this.buf, 0, this.count));
                }
                this.count = 0;
                if (this.splitPending) {
                    this.splitPending = false;
                }
                offset += fragment;
            }
        }
        finally {
            this.lock.unlock();
        }
    }
    
    @Override
    void setOutput(final OutputStream output) {
        this.lock.lock();
        try {
            this.output = output;
        }
        finally {
            this.lock.unlock();
        }
    }
    
    // Whether the first application data record should carry a single byte
    private boolean canSplitFragment() {
        return !this.phase.isHandshaking() && this.recordCipher.isEnabled() && !this.splitPending && RecordSettings.fragmentSplitEnabled;
    }
    
    private int computeFragmentSize() {
        int min;
        if (this.recordLimit > 0) {
            min = Math.min(16709, this.recordLimit);
            min = Math.min(this.recordCipher.maxFragment(min, 5), 16384);
        }
        else {
            min = 16384;
        }
        return this.sizeFor(min);
    }
}
