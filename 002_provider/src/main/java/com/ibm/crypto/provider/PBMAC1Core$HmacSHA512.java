package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

public final class PBMAC1Core$HmacSHA512 extends HmacCore
{
    public PBMAC1Core$HmacSHA512() throws NoSuchAlgorithmException {
        super(PBMAC1Core$HmacSHA512.strings[0], PBMAC1Core$HmacSHA512.strings[1], 128);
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
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
