/*
 * Groups five Mac implementations, each a nested subclass of HmacCore whose constructor passes a
 * digest name, a fallback name and a block length. Each class keeps its two names in a private
 * table that its own static initializer builds by XOR-ing every character with one of five mask
 * values chosen by position. A nested class is initialized only on first use, so building one Mac
 * decodes only that class's table, and the table is complete before any constructor reads it.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

/**
 * The PBMAC1 Macs, one for each HMAC digest.
 */
public final class PBMAC1Core
{
    /**
     * Never instantiated; the class only holds the nested Mac classes.
     */
    private PBMAC1Core() {
    }

    public static final class HmacSHA1 extends HmacCore
    {
        public HmacSHA1() throws NoSuchAlgorithmException {
            // strings[0] is looked up first, and strings[1] only if that lookup fails. 64 is the
            // block length HmacCore uses for padding and for deciding when to hash the key.
            super(strings[0], strings[1], 64);
        }
    
        /**
         * Assigned once, at the end of the static initializer.
         */
        private static final String[] strings;
    
        // Decodes the XOR-masked string table
        static {
            // Two entries, matching the two indexes the constructor reads.
            final String[] decoded = new String[2];
            for (int index = 0; index < decoded.length; ++index) {
                // Each entry starts from its own fresh array, so decoding one entry never touches
                // another.
                final char[] chars = "".toCharArray();
                for (int pos = 0; pos < chars.length; ++pos) {
                    int mask;
                    // The mask cycles every five characters: position 7 takes the case for 7 % 5 =
                    // 2, and position 10 starts the cycle again.
                    switch (pos % 5) {
                        case 0: {
                            mask = 68;
                            break;
                        }
                        case 1: {
                            mask = 66;
                            break;
                        }
                        case 2: {
                            mask = 109;
                            break;
                        }
                        case 3: {
                            mask = 90;
                            break;
                        }
                        default: {
                            mask = 44;
                            break;
                        }
                    }
                    // XOR with the same mask twice restores a character, and the result stays
                    // within the 16-bit char range.
                    chars[pos] = (char)(chars[pos] ^ mask);
                }
                // intern returns the canonical String instance for these contents.
                decoded[index] = new String(chars).intern();
            }
            // The table becomes visible only after every entry is filled.
            strings = decoded;
        }
    }

    public static final class HmacSHA224 extends HmacCore
    {
        public HmacSHA224() throws NoSuchAlgorithmException {
            // Unlike the other four classes, this one tries strings[1] first and falls back to
            // strings[0].
            super(strings[1], strings[0], 64);
        }
    
        private static final String[] strings;
    
        // Decodes the XOR-masked string table
        static {
            final String[] decoded = new String[2];
            for (int index = 0; index < decoded.length; ++index) {
                final char[] chars = "".toCharArray();
                for (int pos = 0; pos < chars.length; ++pos) {
                    int mask;
                    // Same position cycle as in HmacSHA1, with this class's own five mask values,
                    // so its table decodes independently.
                    switch (pos % 5) {
                        case 0: {
                            mask = 46;
                            break;
                        }
                        case 1: {
                            mask = 91;
                            break;
                        }
                        case 2: {
                            mask = 64;
                            break;
                        }
                        case 3: {
                            mask = 13;
                            break;
                        }
                        default: {
                            mask = 82;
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

    public static final class HmacSHA256 extends HmacCore
    {
        public HmacSHA256() throws NoSuchAlgorithmException {
            // Same order as HmacSHA1: strings[0] first and strings[1] as the fallback, with a
            // 64-byte block.
            super(strings[0], strings[1], 64);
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
                            mask = 29;
                            break;
                        }
                        case 1: {
                            mask = 98;
                            break;
                        }
                        case 2: {
                            mask = 56;
                            break;
                        }
                        case 3: {
                            mask = 14;
                            break;
                        }
                        default: {
                            mask = 20;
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

    public static final class HmacSHA384 extends HmacCore
    {
        public HmacSHA384() throws NoSuchAlgorithmException {
            // With a 128-byte block, HmacCore hashes keys only when they exceed 128 bytes and pads
            // shorter ones to 128 bytes.
            super(strings[0], strings[1], 128);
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
                            mask = 107;
                            break;
                        }
                        case 1: {
                            mask = 2;
                            break;
                        }
                        case 2: {
                            mask = 84;
                            break;
                        }
                        case 3: {
                            mask = 8;
                            break;
                        }
                        default: {
                            mask = 10;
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

    public static final class HmacSHA512 extends HmacCore
    {
        public HmacSHA512() throws NoSuchAlgorithmException {
            // Also a 128-byte block, with strings[0] tried before strings[1].
            super(strings[0], strings[1], 128);
        }
    
        /**
         * Filled by the static initializer below before any HmacSHA512 constructor runs.
         */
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
                            mask = 16;
                            break;
                        }
                        case 1: {
                            mask = 90;
                            break;
                        }
                        case 2: {
                            mask = 65;
                            break;
                        }
                        case 3: {
                            mask = 127;
                            break;
                        }
                        default: {
                            mask = 7;
                            break;
                        }
                    }
                    // Each class repeats this step with its own masks, so changing a mask changes
                    // only that class's names.
                    chars[pos] = (char)(chars[pos] ^ mask);
                }
                decoded[index] = new String(chars).intern();
            }
            strings = decoded;
        }
    }
}
