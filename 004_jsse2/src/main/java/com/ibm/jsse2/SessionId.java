/*
 * Holds a TLS session identifier as a private byte array that callers cannot alter. Input and
 * output arrays are cloned, so no array is shared with outside code. Ids are either random or
 * copied from received bytes, and two ids are equal when their bytes match.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

final class SessionId {
    /**
     * Never exposed directly; copyBytes and the cloning constructor keep it from being changed
     * after construction.
     */
    private final byte[] bytes;
    /**
     * Largest id length accepted by checkLength, counted in bytes.
     */
    private static final int MAX_LENGTH = 32;

    /**
     * Passing create as false, or a null SecureRandom, gives an empty id of length 0. Otherwise
     * the bytes come from RandomBytes built on sr.
     */
    SessionId(boolean create, SecureRandom sr) {
        if (!create || sr == null) {
            this.bytes = new byte[0];
        } else {
            this.bytes = (new RandomBytes(sr)).randomBytes;
        }
    }

    SessionId(byte[] sessionId) {
        // Cloning stops later changes to the caller's array from changing this id; a null array
        // raises NullPointerException here.
        this.bytes = sessionId.clone();
    }

    int length() {
        return this.bytes.length;
    }

    byte[] copyBytes() {
        return this.bytes.clone();
    }

    @Override
    public String toString() {
        // An empty id prints as an empty string rather than going through ByteFormatter.
        if (this.bytes.length == 0) {
            return "";
        }
        return ByteFormatter.format(this.bytes);
    }

    @Override
    public int hashCode() {
        // Content-based hash, in line with equals, so equal ids land in the same hash bucket.
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof SessionId) {
            SessionId id = (SessionId) obj;
            // Compares the byte contents of both arrays; arrays of different lengths are unequal.
            return MessageDigest.isEqual(this.bytes, id.bytes);
        }
        return false;
    }

    /**
     * For example, an id of 33 bytes fails, while one of 32 or fewer passes. The message embeds
     * the actual length between two fixed texts.
     */
    void checkLength(int version) throws SSLProtocolException {
        if (this.bytes.length > MAX_LENGTH) {
            throw rethrow(new SSLProtocolException(messages[0] +
                    this.bytes.length +
                    messages[1]));
        }
    }

    /**
     * Returns the exception unchanged so the caller can throw it directly.
     */
    private static SSLProtocolException rethrow(SSLProtocolException e) {
        return e;
    }

    private static final String messages[];

    static {
        // Unpacks the encoded message table: length-prefixed chunks, each XOR-masked.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int[] masks = { 121, 113, 80, 73, 59, 62, 3 };
        int chunkLength = '\u001b';
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (56 ^ masks[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packed.length()) {
                break;
            }
            chunkLength = packed.charAt(pos);
            pos++;
        }
        messages = decoded;
    }
}
