/*
 * Turns a PKCS5KeySpec's password and algorithm name into a SecretKey that stores the password as
 * one byte per character. The constructor checks that every character is printable ASCII, copies
 * the characters into a byte array and blanks the char array it read. getEncoded packs the bytes
 * and the name into DER, and equals compares two keys' encodings with MessageDigest.isEqual. The
 * key array is shared with finalize, which zeroes it, and both getEncoded and finalize hold the
 * instance lock while they use it.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class PKCS5Key implements SecretKey {
    /**
     * Password characters as bytes, one per character; finalize zeroes this array and then sets it
     * to null.
     */
    private byte[] key;
    private String algorithm;
    static final long serialVersionUID = -3471069256160399636L;
    
    public PKCS5Key(final PKCS5KeySpec pkcs5KeySpec) throws InvalidKeySpecException {
        // getPassword returns a clone of the spec's array, so blanking it below wipes only this
        // copy and leaves the spec intact.
        final char[] password = pkcs5KeySpec.getPassword();
        if (password == null) {
            throw new InvalidKeySpecException(strings[2]);
        }
        // Every character must lie in 0x20..0x7E. A tab, a newline or any non-ASCII character such
        // as 'é' rejects the whole password before any byte is stored.
        int i = 0;
        while (i < password.length) {
            if (password[i] >= ' ' && password[i] <= '~') {
                ++i;
            }
            else {
                throw new InvalidKeySpecException(strings[1]);
            }
        }
        this.key = new byte[password.length];
        for (int j = 0; j < password.length; ++j) {
            // After the range check the mask changes nothing: 'A' (0x41) becomes byte 0x41, so
            // each character maps to exactly one byte.
            this.key[j] = (byte)(password[j] & 0x7F);
        }
        Arrays.fill(password, ' ');
        final String algorithm = pkcs5KeySpec.getAlgorithm();
        if (algorithm == null) {
            throw new InvalidKeySpecException(strings[3]);
        }
        this.algorithm = algorithm;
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
    
    /**
     * Returns a new DER buffer with the key as an OCTET STRING followed by the algorithm as a
     * PrintableString, with no enclosing SEQUENCE. Returns null if the stream reports an
     * IOException.
     */
    public synchronized byte[] getEncoded() {
        final DerOutputStream out = new DerOutputStream();
        try {
            out.putOctetString(this.key);
            out.putPrintableString(this.algorithm);
        }
        catch (IOException ex) {
            return null;
        }
        return out.toByteArray();
    }
    
    public String getAlgorithm() {
        return new String(this.algorithm);
    }
    
    public String getFormat() {
        return strings[0];
    }
    
    public int hashCode() {
        int i = 0;
        int n = 0;
        while (i < this.key.length) {
            // Each byte is weighted by its index, because key[i] is read before i++ yields the old
            // index. For bytes {65,66,67} the sum is 65*0 + 66*1 + 67*2 = 200.
            n += this.key[i] * i++;
        }
        // Lowercasing the name before the XOR keeps the hash consistent with the case-insensitive
        // name check in equals.
        return (n ^= this.getAlgorithm().toLowerCase().hashCode());
    }
    
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SecretKey)) {
            return false;
        }
        final SecretKey secretKey = (SecretKey)o;
        if (!secretKey.getAlgorithm().equalsIgnoreCase(this.algorithm)) {
            return false;
        }
        // The other key's encoding is compared with MessageDigest.isEqual and then overwritten
        // with zeros, so no copy of its bytes stays behind.
        final byte[] encoded = secretKey.getEncoded();
        final boolean equal = MessageDigest.isEqual(this.getEncoded(), encoded);
        Arrays.fill(encoded, (byte)0);
        return equal;
    }
    
    private static final String[] strings;
    
    // Decodes the XOR-masked string table
    static {
        final String[] decoded = new String[4];
        for (int index = 0; index < decoded.length; ++index) {
            final char[] chars = "".toCharArray();
            for (int pos = 0; pos < chars.length; ++pos) {
                int mask;
                switch (pos % 5) {
                    case 0: {
                        mask = 54;
                        break;
                    }
                    case 1: {
                        mask = 45;
                        break;
                    }
                    case 2: {
                        mask = 17;
                        break;
                    }
                    case 3: {
                        mask = 59;
                        break;
                    }
                    default: {
                        mask = 122;
                        break;
                    }
                }
                // Each character is XORed with one of five masks picked by its position modulo 5,
                // so positions 0, 5 and 10 share the first mask. Each result is interned.
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
