package com.ibm.jsse2;

/**
 * Hexadecimal forms for debug output.
 */
final class Utilities {
    private Utilities() {
    }

    /**
     * Sixteen uppercase hex pairs per line, separated by spaces, e.g. {0x0a, 0xff} gives "0A FF".
     */
    static String toHexString(byte[] bytes) {
        return ByteFormatter.format(bytes);
    }
}
