/*
 * Keeps a running hash of handshake messages. Bytes first go into a BufferedTranscript until
 * selectEngine picks a hashing engine by protocol version and replays the buffered bytes into it;
 * after that, copy and a second selectEngine throw. Segments added by append or push wait in a
 * pending queue and reach the engine in order through flushPending, applyNextPending or
 * skipNextPending, and each update method flushes the queue before its own bytes. Each engine
 * either clones a running MessageDigest to read a digest without ending it, or keeps every byte
 * and hashes them afresh. reset returns to the buffering state.
 */
package com.ibm.jsse2;

import com.ibm.security.util.MessageDigestSpi2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedList;

import javax.crypto.SecretKey;

final class HandshakeHash
{
    /**
     * selectEngine swaps this for a hashing engine once; reset puts a new BufferedTranscript back.
     */
    private DigestEngine engine = new BufferedTranscript();
    /**
     * Copies of segments not yet given to the engine; append adds at the tail, push at the head,
     * and flushes take from the head.
     */
    private LinkedList<byte[]> pending = new LinkedList<>();
    /**
     * Set when applyNextPending has fed a segment; further applyNextPending calls do nothing until
     * skipNextPending, flushPending or reset clears it.
     */
    private boolean flushed = false;

    private static final String[] MSG;
    static {
        MSG = new String[2];
        // Fills the two messages this class throws: MSG[1] from selectEngine and MSG[0] from copy.
        unpack("", 29, 101, new int[] {68, 116, 75, 114, 14, 15, 95}, MSG, 0);
    }

    HandshakeHash()
    {
    }

    /*
     * Decodes a stored string: every char is xor-ed with the key and a
     * mask value that repeats every seven chars.
     */
    private static String decode(String encoded, int key, int[] mask)
    {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            // The xor value for index i is key ^ mask[i % 7], so the char at index 9 uses key ^
            // mask[2]; running decode again with the same key and mask restores the input, since
            // xor undoes itself.
            chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
        } while (++index < chars.length);
        // intern makes equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }

    /*
     * Splits a packed string into chunks, each following chunk's length being
     * stored in the char before it, and decodes them into out from start on.
     * Returns the index after the last string written.
     */
    private static int unpack(String packed, int firstLength, int key, int[] mask, String[] out, int start)
    {
        int next = start;
        int length = firstLength;
        // pos starts at -1 so the first pos++ lands on 0, because the first chunk has no length
        // char before it.
        int pos = -1;
        while (true) {
            pos++;
            // With firstLength 3 and a six-char packed string whose fourth char has value 2, the
            // first pass decodes chars 0 to 2 into out[start]. It then reads 2 from char 3, and
            // the second pass decodes chars 4 and 5 into out[start+1]. pos reaches 6 and start+2
            // is returned.
            out[next++] = decode(packed.substring(pos, pos + length), key, mask);
            pos += length;
            if (pos >= packed.length())
                return next;
            length = packed.charAt(pos);
        }
    }

    void selectEngine(ProtocolVersion protocol, HandshakeParams params)
    {
        // Allowed only while still buffering, so a call after an engine was chosen throws.
        if (!(engine instanceof BufferedTranscript))
            throw new IllegalStateException(MSG[1]);
        BufferedTranscript staged = (BufferedTranscript) engine;

        // The checks run from the newest version down, so a protocol gets the engine of the first
        // test it passes; anything failing the TLS 1.0 check gets Ssl3FinishedDigest.
        if (protocol.isTls13OrLater())
            engine = new DigestWrapper(params);
        else if (protocol.isTls12OrLater())
            engine = new RecordingDigest(params);
        else if (protocol.isTls10OrLater())
            engine = new CombinedDigest(params);
        else
            engine = new Ssl3FinishedDigest(params);

        // Bytes gathered before the version was known are replayed so the new engine covers the
        // whole transcript; pending segments stay queued and are not part of this replay.
        byte[] buffered = staged.buffer.toByteArray();
        if (buffered.length != 0)
            engine.update(buffered, 0, buffered.length);
    }

    HandshakeHash copy()
    {
        // Works only in the buffering phase; the new instance gets its own copy of the buffer and
        // a new pending list that holds the same segment arrays.
        if (engine instanceof BufferedTranscript) {
            HandshakeHash h = new HandshakeHash();
            h.engine = ((BufferedTranscript) engine).copyBuffer();
            h.pending = new LinkedList<>(pending);
            h.flushed = flushed;
            return h;
        }
        throw new IllegalStateException(MSG[0]);
    }

    void append(byte[] segment)
    {
        // Stores a copy so later changes to the caller's array do not alter the transcript.
        pending.add(Arrays.copyOf(segment, segment.length));
    }

    void appendBytes(ByteBuffer bb, int length)
    {
        // Neither branch moves bb's position; only the copied bytes enter the queue.
        if (bb.hasArray()) {
            // arrayOffset is added because a buffer's position counts from its own start, not from
            // the start of the backing array.
            int start = bb.position() + bb.arrayOffset();
            pending.add(Arrays.copyOfRange(bb.array(), start, start + length));
        } else {
            int saved = bb.position();
            byte[] tmp = new byte[length];
            bb.get(tmp);
            bb.position(saved);
            pending.add(Arrays.copyOf(tmp, tmp.length));
        }
    }

    void appendBuffer(ByteBuffer bb)
    {
        // Queues everything from position to limit without consuming it.
        appendBytes(bb, bb.remaining());
    }

    void push(byte[] segment)
    {
        // A pushed segment sits at the head, so it reaches the engine before segments queued by
        // append.
        pending.push(Arrays.copyOf(segment, segment.length));
    }

    byte[] pop()
    {
        // Takes the most recently appended segment; LinkedList throws NoSuchElementException when
        // the queue is empty.
        return pending.removeLast();
    }

    void update(byte[] data)
    {
        // Queued segments go first so the engine sees bytes in the order they were queued and then
        // passed here.
        flushPending();
        engine.update(data, 0, data.length);
    }

    void updateRange(byte[] data, int offset, int length)
    {
        flushPending();
        engine.update(data, offset, length);
    }

    void updateBuffer(ByteBuffer bb)
    {
        flushPending();
        // As in appendBytes, neither branch changes bb's position, so the caller still sees the
        // bytes as unread.
        if (bb.hasArray()) {
            engine.update(bb.array(), bb.position() + bb.arrayOffset(), bb.remaining());
        } else {
            int saved = bb.position();
            byte[] tmp = new byte[bb.remaining()];
            bb.get(tmp);
            bb.position(saved);
            engine.update(tmp, 0, tmp.length);
        }
    }

    void applyNextPending()
    {
        // Feeds at most one segment, then does nothing until the flag is cleared. For a queue [A,
        // B]: apply feeds A, a second apply does nothing, skipNextPending clears the flag, and a
        // third apply feeds B. With an empty queue, the flag stays false.
        if (flushed)
            return;
        if (pending.size() != 0) {
            byte[] segment = pending.remove();
            engine.update(segment, 0, segment.length);
            flushed = true;
        }
    }

    void skipNextPending()
    {
        // If the last applyNextPending fed a segment, this call only clears the flag; otherwise it
        // feeds the next segment without setting the flag.
        if (flushed) {
            flushed = false;
            return;
        }
        if (pending.size() != 0) {
            byte[] segment = pending.remove();
            engine.update(segment, 0, segment.length);
        }
    }

    void flushPending()
    {
        // Drains the whole queue in order, then clears flushed so applyNextPending may feed again.
        while (pending.size() != 0) {
            byte[] segment = pending.remove();
            engine.update(segment, 0, segment.length);
        }
        flushed = false;
    }

    byte[] digest2()
    {
        // BufferedTranscript throws here; the other engines hash all bytes seen so far.
        return engine.digest();
    }

    void reset()
    {
        // Drops the chosen engine and the queue, so selectEngine may be called again as on a new
        // instance.
        engine = new BufferedTranscript();
        pending = new LinkedList<>();
        flushed = false;
    }

    byte[] snapshot()
    {
        // BufferedTranscript returns its buffer; CloneableDigest and DigestWrapper throw, and the
        // other engines return their recorded bytes.
        return engine.peek();
    }

    byte[] digestFor(String algo)
    {
        // Valid only when selectEngine chose CombinedDigest; otherwise the cast throws
        // ClassCastException.
        return ((CombinedDigest) engine).digestFor(algo);
    }

    byte[] computeFinished(String label, SecretKey master)
    {
        // Valid only when selectEngine chose Ssl3FinishedDigest; otherwise the cast throws
        // ClassCastException.
        return ((Ssl3FinishedDigest) engine).computeFinished(label, master);
    }

    byte[] computeFinishedFor(boolean client, SecretKey master)
    {
        return ((Ssl3FinishedDigest) engine).computeFinishedFor(client, master);
    }

    public boolean isNotHelloRequest(byte code)
    {
        // True for every handshake type code except HELLO_REQUEST's id.
        return code != HandshakeType.HELLO_REQUEST.id;
    }

    /**
     * update adds transcript bytes, digest hashes all bytes so far, and peek returns those raw
     * bytes where the engine keeps them.
     */
    interface DigestEngine
    {
        void update(byte[] in, int off, int len);

        byte[] digest();

        byte[] peek();
    }

    /**
     * Holds the bytes that arrive before the protocol version is known; it cannot produce a
     * digest.
     */
    private static final class BufferedTranscript implements DigestEngine
    {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        BufferedTranscript()
        {
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            buffer.write(in, off, len);
        }

        @Override
        public byte[] digest()
        {
            throw new IllegalStateException(MSG[1]);
        }

        @Override
        public byte[] peek()
        {
            return buffer.toByteArray();
        }

        BufferedTranscript copyBuffer()
        {
            BufferedTranscript dup = new BufferedTranscript();
            try {
                // writeTo copies the current contents into the new stream, so later writes to
                // either buffer do not show in the other.
                buffer.writeTo(dup.buffer);
                return dup;
            } catch (IOException ex) {
                throw new RuntimeException(MSG[0]);
            }
        }

        private static final String[] MSG;
        static {
            MSG = new String[2];
            unpack("", 29, 34, new int[] {7, 2, 53, 88, 79, 55, 79}, MSG, 0);
        }
    }

    static final class CloneableDigest implements DigestEngine
    {
        private final MessageDigest md;

        CloneableDigest(MessageDigest md)
        {
            this.md = md;
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            md.update(in, off, len);
        }

        @Override
        public byte[] digest()
        {
            try {
                // Digesting a clone leaves md's running state intact, so more bytes can follow and
                // digest can be called again; if cloning fails, an empty array is returned.
                return ((MessageDigest) md.clone()).digest();
            } catch (CloneNotSupportedException ex) {
                return new byte[0];
            }
        }

        @Override
        public byte[] peek()
        {
            // No raw bytes are kept to return.
            throw new UnsupportedOperationException(MSG);
        }

        private static final String MSG;
        static {
            MSG = decode("", 67, new int[] {1, 43, 74, 51, 6, 107, 105});
        }
    }

    /**
     * Stands in when a digest cannot be cloned: every byte is kept and hashed from scratch on each
     * digest call, so cost grows with the transcript.
     */
    static final class BufferingDigest implements DigestEngine
    {
        private final MessageDigest md;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        BufferingDigest(MessageDigest md)
        {
            this.md = md;
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            buffer.write(in, off, len);
        }

        @Override
        public byte[] digest()
        {
            byte[] captured = buffer.toByteArray();
            // reset clears any state left in md before the single-shot digest of all buffered
            // bytes.
            md.reset();
            return md.digest(captured);
        }

        @Override
        public byte[] peek()
        {
            return buffer.toByteArray();
        }
    }

    static final class CombinedDigest implements DigestEngine
    {
        private final DigestEngine md5;
        private final DigestEngine sha1;
        private final ByteArrayOutputStream recording;

        CombinedDigest(HandshakeParams params)
        {
            MessageDigest md5Spi = AlgorithmFactory.getMessageDigest(MSG[1]);
            MessageDigest sha1Spi = AlgorithmFactory.getMessageDigest(MSG[2]);

            // manual becomes true if either digest must be buffered. Since that BufferingDigest
            // already holds the raw bytes, a separate recording is kept only when both digests can
            // be cloned.
            boolean manual = false;
            if (md5Spi instanceof Cloneable) {
                md5 = new CloneableDigest(md5Spi);
            } else {
                manual = true;
                md5 = new BufferingDigest(md5Spi);
            }

            if (sha1Spi instanceof Cloneable) {
                sha1 = new CloneableDigest(sha1Spi);
            } else {
                manual = true;
                sha1 = new BufferingDigest(sha1Spi);
            }

            this.recording = manual ? null : new ByteArrayOutputStream();
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            md5.update(in, off, len);
            sha1.update(in, off, len);
            if (recording != null) {
                recording.write(in, off, len);
            }
        }

        @Override
        public byte[] digest()
        {
            // 36 bytes: the 16 from md5.digest() followed by the 20 from sha1.digest(); the copy
            // lengths assume digests of those sizes.
            byte[] out = new byte[36];
            System.arraycopy(md5.digest(), 0, out, 0, 16);
            System.arraycopy(sha1.digest(), 0, out, 16, 20);
            return out;
        }

        byte[] digestFor(String algo)
        {
            // An algo matching MSG[0], case ignored, gets the 36-byte combined value; any other
            // name gets only sha1's digest.
            if (MSG[0].equalsIgnoreCase(algo))
                return digest();
            return sha1.digest();
        }

        @Override
        public byte[] peek()
        {
            if (recording != null)
                return recording.toByteArray();
            // Without a recording, at least one engine is a BufferingDigest, and its buffer holds
            // every byte fed in.
            return md5 instanceof BufferingDigest ? md5.peek() : sha1.peek();
        }

        private static final String[] MSG;
        static {
            MSG = new String[3];
            unpack("", 3, 68, new int[] {78, 103, 34, 100, 2, 90, 17}, MSG, 0);
        }
    }

    /*
     * Recording SSL/TLS handshake hash writer.
     */
    static final class RecordingDigest implements DigestEngine
    {
        private final DigestEngine delegate;
        private final ByteArrayOutputStream recording;

        RecordingDigest(HandshakeParams params)
        {
            // Hashes with params.hashAlg. A recording is needed only for a CloneableDigest
            // delegate, because a BufferingDigest already keeps the bytes peek returns.
            MessageDigest spi = AlgorithmFactory.getMessageDigest(params.hashAlg.name);
            if (spi instanceof Cloneable) {
                delegate = new CloneableDigest(spi);
                recording = new ByteArrayOutputStream();
            } else {
                delegate = new BufferingDigest(spi);
                recording = null;
            }
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            delegate.update(in, off, len);
            if (recording != null) {
                recording.write(in, off, len);
            }
        }

        @Override
        public byte[] digest()
        {
            return delegate.digest();
        }

        @Override
        public byte[] peek()
        {
            if (recording != null) {
                return recording.toByteArray();
            }
            return delegate.peek();
        }
    }

    static final class DigestWrapper implements DigestEngine
    {
        private final DigestEngine inner;

        DigestWrapper(HandshakeParams params)
        {
            // One hash chosen by params.hashAlg, with no access to raw bytes.
            MessageDigest md = AlgorithmFactory.getMessageDigest(params.hashAlg.name);
            if (md instanceof Cloneable) {
                inner = new CloneableDigest(md);
            } else {
                inner = new BufferingDigest(md);
            }
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            inner.update(in, off, len);
        }

        @Override
        public byte[] digest()
        {
            return inner.digest();
        }

        @Override
        public byte[] peek()
        {
            throw new UnsupportedOperationException(MSG);
        }

        private static final String MSG;
        static {
            MSG = decode("", 62, new int[] {27, 56, 1, 63, 26, 59, 96});
        }
    }

    static final class Ssl3FinishedDigest implements DigestEngine
    {
        /**
         * When cloneable, md5 is the same MessageDigest that md5Engine updates, so a clone of it
         * holds the state after every transcript byte; sha1 works the same way.
         */
        private final MessageDigest md5;
        private final MessageDigest sha1;
        private final DigestEngine md5Engine;
        private final DigestEngine sha1Engine;
        private final ByteArrayOutputStream recording;

        Ssl3FinishedDigest(HandshakeParams params)
        {
            md5 = AlgorithmFactory.getMessageDigest(MSG[0]);
            sha1 = AlgorithmFactory.getMessageDigest(MSG[3]);
            boolean manual = false;
            if (md5 instanceof Cloneable) {
                md5Engine = new CloneableDigest(md5);
            } else {
                manual = true;
                md5Engine = new BufferingDigest(md5);
            }
            if (sha1 instanceof Cloneable) {
                sha1Engine = new CloneableDigest(sha1);
            } else {
                manual = true;
                sha1Engine = new BufferingDigest(sha1);
            }
            recording = manual ? null : new ByteArrayOutputStream();
        }

        @Override
        public void update(byte[] in, int off, int len)
        {
            md5Engine.update(in, off, len);
            sha1Engine.update(in, off, len);
            if (recording != null) {
                recording.write(in, off, len);
            }
        }

        @Override
        public byte[] digest()
        {
            byte[] out = new byte[36];
            System.arraycopy(md5Engine.digest(), 0, out, 0, 16);
            System.arraycopy(sha1Engine.digest(), 0, out, 16, 20);
            return out;
        }

        @Override
        public byte[] peek()
        {
            if (recording != null)
                return recording.toByteArray();
            return md5Engine instanceof BufferingDigest ? md5Engine.peek() : sha1Engine.peek();
        }

        byte[] computeFinishedFor(boolean client, SecretKey master)
        {
            // Each half is digest(key, outer, digest(transcript, sender, key, inner)): 16 bytes
            // from the first algorithm and 20 from the second, 36 in total.
            MessageDigest a = freshMd5();
            MessageDigest b = freshSha1();
            if (client) {
                a.update(clientSender);
                b.update(clientSender);
            } else {
                a.update(serverSender);
                b.update(serverSender);
            }
            macUpdate(a, md5InnerPad, md5OuterPad, master);
            macUpdate(b, sha1InnerPad, sha1OuterPad, master);
            byte[] out = new byte[36];
            System.arraycopy(a.digest(), 0, out, 0, 16);
            System.arraycopy(b.digest(), 0, out, 16, 20);
            return out;
        }

        byte[] computeFinished(String label, SecretKey master)
        {
            // A label matching MSG[5], case ignored, gives the 36-byte pair with no sender bytes;
            // any other label gives only the 20-byte second hash.
            if (MSG[5].equalsIgnoreCase(label)) {
                MessageDigest a = freshMd5();
                MessageDigest b = freshSha1();
                macUpdate(a, md5InnerPad, md5OuterPad, master);
                macUpdate(b, sha1InnerPad, sha1OuterPad, master);
                byte[] out = new byte[36];
                System.arraycopy(a.digest(), 0, out, 0, 16);
                System.arraycopy(b.digest(), 0, out, 16, 20);
                return out;
            }

            MessageDigest b = freshSha1();
            macUpdate(b, sha1InnerPad, sha1OuterPad, master);
            return b.digest();
        }

        private MessageDigest freshMd5()
        {
            // Cloning copies the running transcript state; otherwise a new digest named by MSG[1]
            // is fed the whole buffer of the BufferingDigest in md5Engine. In both cases the
            // engine itself is not advanced.
            if (md5 instanceof Cloneable) {
                try {
                    return (MessageDigest) md5.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new RuntimeException(MSG[9]);
                }
            }
            MessageDigest fresh = AlgorithmFactory.getMessageDigest(MSG[1]);
            fresh.update(md5Engine.peek());
            return fresh;
        }

        private MessageDigest freshSha1()
        {
            // Same scheme as freshMd5, with the second algorithm and sha1Engine's buffer.
            if (sha1 instanceof Cloneable) {
                try {
                    return (MessageDigest) sha1.clone();
                } catch (CloneNotSupportedException ex) {
                    throw new RuntimeException(MSG[8]);
                }
            }
            MessageDigest fresh = AlgorithmFactory.getMessageDigest(MSG[7]);
            fresh.update(sha1Engine.peek());
            return fresh;
        }

        private static void macUpdate(MessageDigest digest, byte[] inner, byte[] outer, SecretKey key)
        {
            // A key whose format equals MSG[4] is hashed through its encoded bytes; any other key
            // goes through updateWithKey.
            byte[] raw = MSG[4].equals(key.getFormat()) ? key.getEncoded() : null;

            if (raw != null) {
                digest.update(raw);
            } else {
                updateWithKey(digest, key);
            }
            digest.update(inner);
            // digest() ends the inner pass and resets the digest, so the outer pass starts empty;
            // the caller's final digest() completes it.
            byte[] stage = digest.digest();

            if (raw != null) {
                digest.update(raw);
            } else {
                updateWithKey(digest, key);
            }
            digest.update(outer);
            digest.update(stage);
        }

        private static void updateWithKey(MessageDigest digest, SecretKey key)
        {
            try {
                // Only a MessageDigestSpi2 can take a SecretKey directly; any other digest ends in
                // a RuntimeException wrapping the cause.
                if (digest instanceof MessageDigestSpi2) {
                    ((MessageDigestSpi2) digest).engineUpdate(key);
                } else {
                    throw new Exception(MSG[6]);
                }
            } catch (Exception ex) {
                throw new RuntimeException(MSG[2], ex);
            }
        }

        static final byte[] md5InnerPad;
        static final byte[] md5OuterPad;
        static final byte[] sha1InnerPad;
        static final byte[] sha1OuterPad;
        private static final byte[] clientSender;
        private static final byte[] serverSender;
        private static final String[] MSG;
        static {
            MSG = new String[10];
            int[] mask = {53, 116, 78, 9, 37, 25, 64};
            int next = unpack("", 3, 86, mask, MSG, 0);
            // The second unpack continues at the index the first returned, so both calls fill the
            // same ten-slot MSG.
            unpack("", 45, 25, mask, MSG, next);
            // Inner pads repeat byte 54 and outer pads byte 92; the md5 pads are 48 bytes and the
            // sha1 pads 40.
            md5InnerPad = padding(54, 48);
            md5OuterPad = padding(92, 48);
            sha1InnerPad = padding(54, 40);
            sha1OuterPad = padding(92, 40);
            clientSender = new byte[] {};
            serverSender = new byte[] {};
        }

        private static byte[] padding(int value, int length)
        {
            byte[] out = new byte[length];
            // The (byte) cast keeps the low eight bits of value.
            Arrays.fill(out, (byte) value);
            return out;
        }
    }
}
