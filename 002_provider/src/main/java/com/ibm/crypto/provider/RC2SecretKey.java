package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC2SecretKey implements SecretKey {
    private byte[] key;
    static final long serialVersionUID = 6747031219036560126L;
    
    public RC2SecretKey(final byte[] array) throws InvalidKeyException {
        this(array, 0);
    }
    
    public RC2SecretKey(final byte[] array, final int n) throws InvalidKeyException {
        if (array == null || array.length - n < 1) {
            throw new InvalidKeyException(RC2SecretKey.strings[1]);
        }
        final int n2 = (array.length - n > 128) ? 128 : (array.length - n);
        System.arraycopy(array, n, this.key = new byte[n2], 0, n2);
    }
    
    public synchronized byte[] getEncoded() {
        return this.key.clone();
    }
    
    public String getAlgorithm() {
        return RC2SecretKey.strings[2];
    }
    
    public String getFormat() {
        return RC2SecretKey.strings[0];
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
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
