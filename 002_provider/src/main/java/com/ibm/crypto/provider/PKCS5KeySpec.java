/*
 * Holds a password and an algorithm name for PKCS5Key to read. The constructor rejects a null or
 * empty password or name. Both the constructor and getPassword clone the array, so the caller, the
 * spec and each reader hold separate copies. finalize blanks the stored password with spaces.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5KeySpec implements KeySpec {
    private char[] password;
    private String algorithm;
    
    public PKCS5KeySpec(final char[] password, final String algorithm) {
        // Empty arrays are refused here, so a key built from this spec never has zero length.
        if (password == null || password.length == 0) {
            throw new IllegalArgumentException(PKCS5KeySpec.strings[1]);
        }
        this.password = password.clone();
        if (algorithm == null || algorithm.length() == 0) {
            throw new IllegalArgumentException(PKCS5KeySpec.strings[0]);
        }
        this.algorithm = new String(algorithm);
    }
    
    public final synchronized char[] getPassword() {
        // Each call returns a new copy, so a caller may wipe it without affecting later calls.
        return this.password.clone();
    }
    
    public final String getAlgorithm() {
        return new String(this.algorithm);
    }
    
    protected void finalize() {
        if (this.password != null) {
            Arrays.fill(this.password, ' ');
            this.password = null;
        }
    }
    
    private static final String[] strings;
    
    // Decodes the XOR-masked string table
    static {
        final String[] decoded = new String[2];
        for (int index = 0; index < decoded.length; ++index) {
            final char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; ++pos) {
                int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 110;
                        break;
                    }
                    case 1: {
                        mask = 67;
                        break;
                    }
                    case 2: {
                        mask = 46;
                        break;
                    }
                    case 3: {
                        mask = 6;
                        break;
                    }
                    default: {
                        mask = 32;
                        break;
                    }
                }
                // Masks repeat every five positions. The decoded entries supply the exception
                // messages thrown by the constructor.
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
