/*
 * Holds raw secret-key bytes as a SecretKey. The constructors copy at most 128 bytes, starting at
 * an offset in the caller's array. getEncoded hands out clones, and finalize zeroes and drops the
 * array under the same lock getEncoded takes. The algorithm and format names come from a static
 * string table built at class load.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey {
    private byte[] key;
    static final long serialVersionUID = 6747031219036560126L;
    
    public RC2SecretKey(final byte[] keyBytes) throws InvalidKeyException {
        this(keyBytes, 0);
    }
    
    public RC2SecretKey(final byte[] keyBytes, final int offset) throws InvalidKeyException {
        // At least one byte must remain after the offset; a null array, or an offset at or past
        // the end, throws InvalidKeyException.
        if (keyBytes == null || keyBytes.length - offset < 1) {
            throw new InvalidKeyException(strings[1]);
        }
        // Copies the bytes after the offset, capped at 128. With 200 bytes and offset 10, 190
        // bytes remain, so bytes 10..137 are copied. With 20 bytes and offset 4, all 16 remaining
        // bytes are copied.
        final int keyLength = (keyBytes.length - offset > 128) ? 128 : (keyBytes.length - offset);
        System.arraycopy(keyBytes, offset, this.key = new byte[keyLength], 0, keyLength);
    }
    
    public synchronized byte[] getEncoded() {
        // Cloning keeps callers from changing the stored key.
        return this.key.clone();
    }
    
    public String getAlgorithm() {
        return strings[2];
    }
    
    public String getFormat() {
        return strings[0];
    }
    
    protected void finalize() throws Throwable {
        try {
            synchronized (this) {
                if (this.key != null) {
                    Arrays.fill(this.key, (byte)0);
                    this.key = null;
                }
            }
        }
        finally {
            super.finalize();
        }
    }
    
    private static final String[] strings;
    
    // Decodes the XOR-masked string table
    static {
        final String[] decoded = new String[3];
        for (int index = 0; index < decoded.length; ++index) {
            final char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; ++pos) {
                int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 97;
                        break;
                    }
                    case 1: {
                        mask = 4;
                        break;
                    }
                    case 2: {
                        mask = 93;
                        break;
                    }
                    case 3: {
                        mask = 80;
                        break;
                    }
                    default: {
                        mask = 30;
                        break;
                    }
                }
                // The mask cycles through five values by position modulo 5. Entries 0 and 2 become
                // the format and algorithm names, and entry 1 becomes the constructor's exception
                // message.
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
